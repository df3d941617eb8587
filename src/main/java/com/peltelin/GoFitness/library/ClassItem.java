package com.peltelin.GoFitness.library;

import android.graphics.Bitmap;

/**
 * Plain holder used in three ways. Each constructor fills only its own fields and leaves the rest
 * null or 0.
 */
public class ClassItem {
	public String nomeAula;
	public String professor;
	public String local;
	public String horas;
	public String duracao;
	public String descricaoCurta;
	public String descricaoLonga;
	public int idAula;
	public String nome_imagem;
	public Bitmap imagem;
	// limitação a exibir sendo o zero vagas todas livres
	public int numVagasOcupadas;
	public int numVagasTotal;
	// limitação a exibir do número de clientes pre ocupadas
	public int numVagasPreOcupadas;
	public int numVagasPreOcupadasTotal;
	// zero aula não reservada ; 1 aula reservada
	public int aulaReservada = 0;
	// hora da proxima aula da mesma atividade no dia seguinte
	public String horaProximaAula;
	public int idReservasAtividadesGrupo;
	
	// construtor com todas variaveis para poder utilizar nas aulas possíveis de reservar
	public ClassItem(String nomeAula, int idAula, String descricaoCurta, String descricaoLonga, String horas, String professor,
			String local, int numVagasOcupadas, int numVagasTotal, String duracao){
			this.nomeAula = nomeAula;
			this.idAula = idAula;
			this.descricaoCurta = descricaoCurta;
			this.descricaoLonga = descricaoLonga;
			this.horas = horas;
			this.professor = professor;
			this.local = local;
			this.numVagasOcupadas = numVagasOcupadas;
			this.numVagasTotal = numVagasTotal;
			this.duracao = duracao;
	}
	
	// construtor para utilizar no layout headers Nome Atividade e horas
	public ClassItem(String nomeAula,String nome_imagem, Bitmap imagem, String horaProximaAula){
		this.nomeAula = nomeAula;
		this.nome_imagem = nome_imagem;
		this.imagem = imagem;
		this.horaProximaAula = horaProximaAula;
	}
	// construtor para utilizar nas minhas aulas reservadas
	public ClassItem(String nomeAula, String horas, String professor, String local, int numVagasOcupadas, 
			int numVagasTotal, int numVagasPreOcupadas, int numVagasPreOcupadasTotal, 
			int idAula, String duracao, int idReservasAtividadesGrupo){
			this.nomeAula = nomeAula;
			// Keeps the first five characters, so "18:30:00" becomes "18:30". A null or shorter
			// value throws.
			this.horas = horas.substring(0, 5);
			this.professor = professor;
			this.local = local;
			this.numVagasOcupadas = numVagasOcupadas;
			this.numVagasTotal = numVagasTotal;
			this.idAula = idAula;
			this.duracao = duracao;
			this.numVagasPreOcupadas = numVagasPreOcupadas;
			this.numVagasPreOcupadasTotal = numVagasPreOcupadasTotal;
			this.idReservasAtividadesGrupo = idReservasAtividadesGrupo;
	}
	
	public void setImagem(Bitmap imagem) {
			this.imagem = imagem;
	}
	
	public Bitmap getImagem() {
		return imagem;
	}
}
