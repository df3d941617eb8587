/*
 * A weight-training exercise that adds seven string fields to the shared plan fields and copies
 * itself through its constructor.
 */
package com.peltelin.GoFitness.library;

/**
 * Weight-training exercise: series, load, repetitions, rest, description, stretching id and machine number.
 */
public class Musculacao extends SubPlanoTreino {
	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String descricao;
	private String idAlongamento;
	private String numeroMaquina;

	/**
	 * The superclass fields are split around the subclass ones: figura, especificacao and
	 * idExercicio come after intervalo, and observacoes comes last, so callers must keep this
	 * order.
	 */
	public Musculacao(char plano, String nome, String sequencia,
			String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio,
			String descricao, String idAlongamento, String numeroMaquina, String observacoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.descricao = descricao;
		this.idAlongamento = idAlongamento;
		this.numeroMaquina = numeroMaquina;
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

	public String getIdAlongamento() {
		return idAlongamento;
	}

	public String getNumeroMaquina() {
		return numeroMaquina;
	}

	@Override
	public Musculacao clone(){
		return new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getCarga(), getRepeticoes(), getIntervalo(),
				super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), getDescricao(), getIdAlongamento(), getNumeroMaquina(), super.getObservacoes());
	}
}
