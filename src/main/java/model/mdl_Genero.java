package model;

/**
 * Gender, sent to the API by its sigla. The ComboBox shows it by its name.
 */
public class mdl_Genero {

    private final int id;
    private final String nombre;
    private final char sigla;

    public mdl_Genero(int id, String nombre, char sigla) {
        this.id = id;
        this.nombre = nombre;
        this.sigla = sigla;
    }

    public char getSigla() {
        return sigla;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
