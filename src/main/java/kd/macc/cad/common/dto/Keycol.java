/*
 * Immutable pair of a calculation key string and the id of its cad_keycol record; CalcKeyHelper
 * returns it with a null id when it only builds the key.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 计算键（物料及其维度拼成的键）与其在 cad_keycol 中的档案 id。
 */
public class Keycol implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
