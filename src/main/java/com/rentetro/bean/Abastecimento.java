/*
 * Holds one record's values in mutable private fields, with one getter and one setter per field
 * and no validation or derived values. Callers either fill it through the all-argument constructor
 * or create it empty and call the setters in any order.
 */
package com.rentetro.bean;

import java.util.Date;

public class Abastecimento {

    private String id_veiculo;
    /**
     * Both Date setters store the caller's Date reference as given, so later changes to that Date
     * object show through this bean, and the getters hand back that same object.
     */
    private Date data_hora_cadastro;
    private Date data_hora;
    /**
     * The int fields default to 0 when the no-argument constructor is used and their setter is
     * never called, so 0 cannot be told apart from an unset value.
     */
    private int id_combustivel;
    /**
     * Readings are kept as Strings, so no numeric format or range is checked here, and any text,
     * including empty or null, is accepted.
     */
    private String km_veiculo;
    private String horimetro_veiculo;
    /**
     * Boxed Doubles start as null and may stay null; unboxing them, for example litros *
     * preco_litro, would then throw NullPointerException.
     */
    private Double litros;
    private Double preco_litro;
    private String local;
    private String nota_fiscal;
    private int id_manutencao_centro_custos;
    private String matricula;
    private String observacao;
    
    /**
     * Leaves every reference field null and both int fields 0.
     */
    public Abastecimento(){
        
    }

    /**
     * Assigns through the setters rather than the fields, so a subclass overriding a setter would
     * have that override run during construction, before the subclass's own fields are
     * initialized.
     */
    public Abastecimento(String id_veiculo, Date data_hora_cadastro, Date data_hora, int id_combustivel, String km_veiculo, String horimetro_veiculo, Double litros, Double preco_litro, String local, String nota_fiscal, int id_manutencao_centro_custos, String matricula, String observacao) {
        this.setId_veiculo(id_veiculo);
        this.setData_hora_cadastro(data_hora_cadastro);
        this.setData_hora(data_hora);
        this.setId_combustivel(id_combustivel);
        this.setKm_veiculo(km_veiculo);
        this.setHorimetro_veiculo(horimetro_veiculo);
        this.setLitros(litros);
        this.setPreco_litro(preco_litro);
        this.setLocal(local);
        this.setNota_fiscal(nota_fiscal);
        this.setId_manutencao_centro_custos(id_manutencao_centro_custos);
        this.setMatricula(matricula);
        this.setObservacao(observacao);
    }

    public String getId_veiculo() {
        return id_veiculo;
    }

    public void setId_veiculo(String id_veiculo) {
        this.id_veiculo = id_veiculo;
    }

    public Date getData_hora_cadastro() {
        return data_hora_cadastro;
    }

    public void setData_hora_cadastro(Date data_hora_cadastro) {
        this.data_hora_cadastro = data_hora_cadastro;
    }

    public Date getData_hora() {
        return data_hora;
    }

    public void setData_hora(Date data_hora) {
        this.data_hora = data_hora;
    }

    public int getId_combustivel() {
        return id_combustivel;
    }

    public void setId_combustivel(int id_combustivel) {
        this.id_combustivel = id_combustivel;
    }

    public String getKm_veiculo() {
        return km_veiculo;
    }

    public void setKm_veiculo(String km_veiculo) {
        this.km_veiculo = km_veiculo;
    }

    public String getHorimetro_veiculo() {
        return horimetro_veiculo;
    }

    public void setHorimetro_veiculo(String horimetro_veiculo) {
        this.horimetro_veiculo = horimetro_veiculo;
    }

    public Double getLitros() {
        return litros;
    }

    public void setLitros(Double litros) {
        this.litros = litros;
    }

    public Double getPreco_litro() {
        return preco_litro;
    }

    public void setPreco_litro(Double preco_litro) {
        this.preco_litro = preco_litro;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getNota_fiscal() {
        return nota_fiscal;
    }

    public void setNota_fiscal(String nota_fiscal) {
        this.nota_fiscal = nota_fiscal;
    }

    public int getId_manutencao_centro_custos() {
        return id_manutencao_centro_custos;
    }

    public void setId_manutencao_centro_custos(int id_manutencao_centro_custos) {
        this.id_manutencao_centro_custos = id_manutencao_centro_custos;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getObservacao() {
        return observacao;
    }

    /**
     * Like every setter in this class, it stores the value exactly as passed, null included.
     */
    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
