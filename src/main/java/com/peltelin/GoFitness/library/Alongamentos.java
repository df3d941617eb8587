/*
 * A SubPlanoTreino subtype that adds three string values: series, tempo and musculoAgonista. The
 * rest goes to the superclass constructor, and the getters return the values as stored. clone
 * rebuilds an equal object through the constructor.
 */
package com.peltelin.GoFitness.library;

public class Alongamentos extends SubPlanoTreino {
	private String series;
	private String tempo;
	private String musculoAgonista;
	
	public Alongamentos(char plano, String nome, String sequencia,
			String series, String tempo, String figura, String especificacao, String idExercicio, String musculoAgonista, String observacoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.tempo = tempo;
		this.musculoAgonista = musculoAgonista;
	}

	// Getters
	public String getSeries() {
		return series;
	}
	
	public String getTempo() {
		return tempo;
	}
	public String getMusculoAgonista() {
		return musculoAgonista;
	}
	
    @Override
    public Alongamentos clone(){
        // The argument order must match the constructor: series and tempo come between sequencia
        // and figura, and musculoAgonista comes just before observacoes.
        return new Alongamentos(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getTempo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), getMusculoAgonista(), super.getObservacoes());
    }
}
