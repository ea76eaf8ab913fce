package model;

/**
 * Telecentro as the API lists it. The ComboBox shows it by its name.
 */
public class mdl_Telecentro {

    private final int id;
    private final String nombre;

    public mdl_Telecentro(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
