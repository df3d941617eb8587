/*
 * A functional-training exercise with six string fields on top of the shared plan fields, copied
 * through its constructor.
 */
package com.peltelin.GoFitness.library;

/**
 * Functional-training exercise: series, load, repetitions, rest, description and time.
 */
public class TreinoFuncional extends SubPlanoTreino {
	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String descricao;
	private String tempo;

	/**
	 * The argument order mixes the two levels: series to intervalo, then the superclass's figura,
	 * especificacao and idExercicio, then descricao and tempo, with observacoes last.
	 */
	public TreinoFuncional(char plano, String nome, String sequencia,
			String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio,
			String descricao, String tempo, String observacoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.descricao = descricao;
		this.tempo = tempo;
	}

	// Getters
	public String getSeries() {
		return series;
	}

	public String getCarga() {
		return carga;
	}

	public String getRepeticoes() {
		return repeticoes;
	}

	public String getIntervalo() {
		return intervalo;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getTempo() {
		return tempo;
	}

	@Override
	public TreinoFuncional clone(){
		return new TreinoFuncional(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getCarga(), getRepeticoes(), getIntervalo(),
				super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), getDescricao(), getTempo(), super.getObservacoes());
	}
}
