package model;

/**
 * Identity document type. The ComboBox shows it by its name.
 */
public class mdl_TipoDocumento {

    private final int id;
    private final String nombre;
    private final String sigla;

    public mdl_TipoDocumento(int id, String nombre, String sigla) {
        this.id = id;
        this.nombre = nombre;
        this.sigla = sigla;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
