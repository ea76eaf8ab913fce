package model;

/**
 * Workshop or training of a telecentro. The ComboBox shows it by its name.
 */
public class mdl_Actividad {

    private final int id;
    private final String nombre;

    public mdl_Actividad(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
