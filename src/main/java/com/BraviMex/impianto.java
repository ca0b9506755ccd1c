/*
 * Plain data holder: a long id and three strings, tipo, codici and desc, all public and set by the
 * constructor.
 */
package com.BraviMex;

public class impianto {
    public long id;
    public String tipo;
    public String codici;
    public String desc;

    public impianto(long id, String tipo, String codici, String desc) {
        this.id = id;
        this.tipo = tipo;
        this.codici = codici;
        this.desc = desc;
    }

}
