/*
 * Keeps one process-wide list of training-plan exercises in insertion order, reached through a
 * lazily created synchronized singleton.
 */
package com.peltelin.GoFitness.library;

import java.util.ArrayList;

/**
 * The exercises of the signed-in member's plan, one list for the whole app.
 */
public class ListaPlanoTreino {
	private static ListaPlanoTreino singletonInstance;
	private ArrayList<SubPlanoTreino> exercicios = new ArrayList<SubPlanoTreino>();

	private ListaPlanoTreino() {
	}

	public static synchronized ListaPlanoTreino getSingletonInstance() {
		if (singletonInstance == null) {
			singletonInstance = new ListaPlanoTreino();
		}
		return singletonInstance;
	}

	/**
	 * Drops only the static reference, so the next getSingletonInstance starts with an empty list.
	 */
	public synchronized void removeSingletonInstance() {
		singletonInstance = null;
	}

	public void insereExercicio(SubPlanoTreino exercicio) {
		exercicios.add(exercicio);
	}

	public int receberTamanho() {
		return exercicios.size();
	}

	public SubPlanoTreino receberExercicioPorId(int id) {
		// id is a list index, from 0 to receberTamanho() - 1.
		return exercicios.get(id);
	}
}
