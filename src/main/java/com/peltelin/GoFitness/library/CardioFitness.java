/*
 * A SubPlanoTreino subtype that adds four string values: tempo, velocidade, an incline/level value
 * and FCT. The shared fields go to the superclass. clone creates an equal instance by passing
 * every getter back through the constructor.
 */
package com.peltelin.GoFitness.library;

public class CardioFitness extends SubPlanoTreino {
	private String tempo;
	private String velocidade;
	private String inclinacaiNivel;
	private String FCT;
	
	public CardioFitness(char plano, String nome, String sequencia,
			String tempo, String velocidade, String inclinacaoNivel, String FCT, String figura, String especificacao, String idExercicio, String observacoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.tempo = tempo;
		this.velocidade = velocidade;
		// The field is spelled inclinacaiNivel, but the parameter and getter use inclinacaoNivel;
		// a rename must touch all three.
		this.inclinacaiNivel = inclinacaoNivel;
		this.FCT = FCT;
	}

	// Getters
	public String getTempo() {
		return tempo;
	}
	
	public String getVelocidade() {
		return velocidade;
	}
	public String getInclinacaoNivel() {
		return inclinacaiNivel;
	}
	public String getFCT() {
		return FCT;
	}
	
    @Override
    public CardioFitness clone(){
        // The arguments follow the constructor order: the four cardio values come after sequencia
        // and before figura.
        return new CardioFitness(super.getPlano(), super.getNome(), super.getSequencia(), getTempo(),
        		getVelocidade(), getInclinacaoNivel(), getFCT(), 
        		super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes());
    }
}
