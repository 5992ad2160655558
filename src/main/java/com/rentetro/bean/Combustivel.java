/*
 * Holds a fuel type's id and description as strings, set and read through plain getters and
 * setters, with an empty constructor.
 */
package com.rentetro.bean;

public class Combustivel {

    private String id;
    private String descricao;

    public Combustivel(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
