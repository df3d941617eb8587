/*
 * Shared base of plan exercises: it holds the plan char, the name, the sequence and the other
 * common fields, all set once in the constructor, and makes each subclass supply its own copy.
 */
package com.peltelin.GoFitness.library;

/**
 * Fields shared by every exercise of a training plan; each type adds its own.
 */
public abstract class SubPlanoTreino implements Cloneable {
	private char plano;
	private String nome;
	private String sequencia;
	private String figura;
	private String especificacao;
	private String idExercicio;
	private String observacoes;

	public SubPlanoTreino(char plano, String nome, String sequencia, String figura, String especificacao, String idExercicio, String observacoes) {
		this.plano = plano;
		this.nome = nome;
		this.sequencia = sequencia;
		this.figura = figura;
		this.especificacao = especificacao;
		this.idExercicio = idExercicio;
		this.observacoes = observacoes;
	}

	// Getters
	public char getPlano() {
		return plano;
	}

	public String getNome() {
		return nome;
	}

	public String getSequencia() {
		return sequencia;
	}

	public String getFigura() {
		return figura;
	}

	public String getEspecificacao() {
		return especificacao;
	}

	public String getIdExercicio() {
		return idExercicio;
	}

	public String getObservacoes() {
		return observacoes;
	}

	/**
	 * Redeclared public and abstract with a covariant return and no checked exception, so callers
	 * copy any exercise without a cast or a try block, and each concrete type must rebuild itself.
	 */
	@Override
	public abstract SubPlanoTreino clone();
}
