/*
 * Runs the desktop program end to end: each test writes an encrypted telecentro.txt (or none),
 * starts FXMLogin on a new Stage, fills fields by fx:id, presses buttons and checks labels, combo
 * items or the text of Swing dialogs. iniciarApi must run before any CtrHttpApi is built, because
 * CtrHttpApi reads api.url when it is constructed. ApiTelecentro keeps registrations and usages in
 * memory for the whole run, so each test that registers uses its own document number (3003, 4004,
 * 5005). cerrarVentanas clears dialogs, stages and the configuration file after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.CtrEncriptar;
import controller.CtrHttpApi;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import main.FXMLogin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * One test a job of the program: main.FXMLogin starts it as a user would, against the stand-in of
 * the web API (stubs/ApiTelecentro.java), started here on a free port.
 */
class TelecentroTest extends FxRobot {

    private static final Path CONFIGURACION = Path.of("telecentro.txt");

    @BeforeAll
    static void iniciarApi() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket closes when the
        // try ends, so ApiTelecentro can then bind that same port.
        int puerto;
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        ApiTelecentro.main(new String[]{String.valueOf(puerto)});
        // Set before any CtrHttpApi exists, including those FXMLogin creates, since the base
        // address is read into a field at construction.
        System.setProperty("api.url", "http://localhost:" + puerto + "/api/");
        FxToolkit.registerPrimaryStage();
        // Every test closes all its stages, so without this the JavaFX runtime would exit after
        // the first test and later tests could not open windows.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void cerrarVentanas() throws Exception {
        // Dialogs a test left open, such as a second one opened after cerrarDialogo returned, are
        // disposed on the Swing thread and waited for, so the next test's dialog search starts
        // empty.
        for (JDialog dialogo : dialogosAbiertos()) {
            SwingUtilities.invokeAndWait(dialogo::dispose);
        }
        FxToolkit.cleanupStages();
        // The next test starts with no configuration; deleteIfExists also accepts tests that never
        // wrote the file.
        Files.deleteIfExists(CONFIGURACION);
    }

    @Test
    void elArranqueEligeLaPantallaSegunTelecentroTxt() throws Exception {
        // With no telecentro.txt the program opens the window titled Configuración, which holds
        // cboTelecentro.
        abrirPrograma(null);
        assertEquals("Configuración", ((Stage) lookup("#cboTelecentro").query().getScene().getWindow()).getTitle());
        // Closed inside the test so the next lookup finds the new window and not this one.
        FxToolkit.cleanupStages();

        // A line that is not Base64 of an AES text also leads back to the configuration screen.
        Files.writeString(CONFIGURACION, "no es una configuración\n");
        abrirPrograma(null);
        assertTrue(lookup("#cboTelecentro").tryQuery().isPresent());
        FxToolkit.cleanupStages();

        abrirPrograma("1|PC-01|clave");
        assertTrue(lookup("#apnLogin").tryQuery().isPresent());
        // The API lists four motives, so five items means the combo holds one item beyond them.
        assertEquals(5, lookup("#cboMotivo").queryComboBox().getItems().size());
    }

    @Test
    void laConfiguracionGuardaElTelecentroCifrado() throws Exception {
        abrirPrograma(null);
        // A prompt item followed by the two telecentros the API lists, in its order.
        assertEquals("[SELECCIONE EL TELECENTRO, Telecentro Central, Telecentro La Esperanza]",
                lookup("#cboTelecentro").queryComboBox().getItems().toString());
        escribir("#txtNombrePuesto", "PC-07");
        escribir("#txtContrasenaMaster", "clave");
        escribir("#txtContrasenaMasterConfirmar", "clave");
        // With no telecentro chosen, saving shows this Swing dialog; dialogo presses the button
        // and closes it.
        assertEquals("Debe seleccionar el telecentro!!!", dialogo("#btnGuardarTelecentro", null));

        elegir("#cboTelecentro", "Telecentro La Esperanza");
        escribir("#txtContrasenaMasterConfirmar", "otra");
        assertEquals("Las contraseñas no coinciden!!!", dialogo("#btnGuardarTelecentro", null));
        // Neither failed save writes the file.
        assertFalse(Files.exists(CONFIGURACION));

        escribir("#txtContrasenaMasterConfirmar", "clave");
        pulsar("#btnGuardarTelecentro");
        // The saved line decrypts to id|puesto|contrasena; La Esperanza has id 2 in the API's
        // list.
        assertEquals("2|PC-07|clave", CtrEncriptar.desencriptar(Files.readAllLines(CONFIGURACION).get(0)));
    }

    @Test
    void elRegistroValidaElFormularioYNoRepiteDocumentos() throws Exception {
        abrirPrograma("1|PC-01|clave");
        pulsar("#btnAbrirRegistro");
        elegir("#cboTipoDocumento", "Cédula de ciudadanía");
        escribir("#txtDocumento", "3003");
        escribir("#txtDocumentoValidar", "3004");
        escribir("#txtNombre", "Ana");
        escribir("#txtApellido", "Pérez");
        interact(() -> lookup("#dtpFechaNacimiento").queryAs(DatePicker.class).setValue(LocalDate.of(2001, 3, 15)));
        elegir("#cboGenero", "FEMENINO");
        escribir("#txtBarrio", "Centro");
        escribir("#txtOcupacion", "Estudiante");
        escribir("#txtCorreo", "ana@correo");
        escribir("#txtContrasena", "secreta");
        escribir("#txtContrasenaValidar", "secreta");
        interact(() -> lookup("#chbTratamiento").queryAs(CheckBox.class).setSelected(true));

        // The document fields still differ here, so this message shows the e-mail is checked
        // before the two documents are compared.
        assertEquals("Debe ingresar un dirección de correo electrónico válida!!!", mensajeTras("#btnRegistrarse", "#lblMensajeRegistro"));
        escribir("#txtCorreo", "ana@correo.co");
        assertEquals("Los documentos no coinciden!!!", mensajeTras("#btnRegistrarse", "#lblMensajeRegistro"));
        escribir("#txtDocumentoValidar", "3003");
        assertEquals("Usuario registrado correctamente", mensajeTras("#btnRegistrarse", "#lblMensajeRegistro"));
        // The same data pressed again: the API's registro refuses the known document and its
        // message reaches the label.
        assertEquals("El documento ya se encuentra registrado", mensajeTras("#btnRegistrarse", "#lblMensajeRegistro"));
    }

    @Test
    void elIngresoAbreLaSesionYFinalizarVuelveAlIngreso() throws Exception {
        // Registered straight through the API with the password "secreta", so the login form has
        // an account to accept.
        registrar("4004");
        abrirPrograma("1|PC-01|clave");
        assertEquals("Debe completar los campos!!!", mensajeTras("#btnIngresar", "#lblMensajeLogin"));

        llenarIngreso("4004", "mala", "Navegación libre");
        escribir("#txaTematica", "Consultas");
        // A filled form with a wrong password gives a different message than empty fields.
        assertEquals("Datos incorrectos!!!", mensajeTras("#btnIngresar", "#lblMensajeLogin"));

        escribir("#txtContrasenaLogin", "secreta");
        pulsar("#btnIngresar");
        // Kept before the session ends, so the button can still be fired after it has left the
        // scene.
        Button finalizar = lookup("#btnFinalizar").queryButton();
        assertFalse(lookup("#apnLogin").tryQuery().isPresent());

        assertEquals("Gracias por la visita", dialogo("#btnFinalizar", null));
        // The dialog is closed, but its handler may still be running; waiting lets the login view
        // return before the checks.
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(lookup("#apnLogin").tryQuery().isPresent());
        assertFalse(lookup("#btnFinalizar").tryQuery().isPresent());
        // The usage is closed now: the API refuses to end it again, so no message blocks the press.
        WaitForAsyncUtils.asyncFx(finalizar::fire).get(5, TimeUnit.SECONDS);
    }

    @Test
    void losTalleresYCapacitacionesSonLosDelTelecentro() throws Exception {
        registrar("5005");
        abrirPrograma("2|PC-02|clave");
        // Telecentro 2 with the motive Capacitación shows cboActividad.
        llenarIngreso("5005", "secreta", "Capacitación");
        assertTrue(lookup("#cboActividad").query().isVisible());
        // Only telecentro 2's capacitación appears; Gobierno en línea belongs to telecentro 1.
        assertEquals("[SELECCIONE LA TEMÁTICA, Emprendimiento digital]", lookup("#cboActividad").queryComboBox().getItems().toString());
        elegir("#cboMotivo", "Taller");
        // Changing the motive reloads the combo with telecentro 2's only taller.
        assertEquals("[SELECCIONE LA TEMÁTICA, Redes sociales seguras]", lookup("#cboActividad").queryComboBox().getItems().toString());

        elegir("#cboActividad", "Redes sociales seguras");
        pulsar("#btnIngresar");
        assertTrue(lookup("#btnFinalizar").tryQuery().isPresent());
    }

    @Test
    void soloLaContrasenaMaestraCierraElPrograma() throws Exception {
        abrirPrograma("1|PC-01|clave");
        // The exit button asks for a password in an input dialog; "mala" is typed into it.
        assertEquals("Ingrese la contraseña para salir", dialogo("#btnCerrar", "mala"));
        // A wrong password opens a second dialog, closed here without input.
        assertEquals("No tiene permisos para realizar esta acción!!!", cerrarDialogo(null));
        WaitForAsyncUtils.waitForFxEvents();
        // The login window is still showing after the refusal.
        assertTrue(lookup("#apnLogin").query().getScene().getWindow().isShowing());
    }

    @Test
    void sinActividadLosLogosReemplazanElFormulario() throws Exception {
        abrirPrograma("1|PC-01|clave");
        Node formulario = lookup("#hbxFormulario").query();
        Node logos = lookup("#hbxLogos").query();
        // Form visible first; up to 40 seconds are then allowed, with no mouse activity, for the
        // logos to take its place.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, formulario::isVisible);
        WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> logos.isVisible() && !formulario.isVisible());
        // Moving onto the window and then by 20 pixels produces mouse movement over it, which
        // brings the form back.
        moveTo(formulario.getScene().getWindow()).moveBy(20, 20);
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> formulario.isVisible() && !logos.isVisible());
    }

    @Test
    void losCamposDeDocumentoSoloAceptanDigitos() throws Exception {
        abrirPrograma("1|PC-01|clave");
        TextInputControl documento = lookup("#txtDocumentoLogin").queryTextInputControl();
        // The form shows about a second after the logos, and a hidden field takes no focus.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, lookup("#hbxFormulario").query()::isVisible);
        interact(documento::requestFocus);
        // Typed as real key events in the program's window, so the field's input handling applies:
        // 12ab3 keeps only 1, 2 and 3.
        targetWindow(documento.getScene().getWindow()).write("12ab3");
        assertEquals("123", documento.getText());
    }

    private void abrirPrograma(String configuracion) throws Exception {
        if (configuracion != null) {
            // The line is encrypted as the program stores it, followed by a newline; null leaves
            // the file absent, as cerrarVentanas deleted it.
            Files.writeString(CONFIGURACION, new CtrEncriptar().encriptar(configuracion) + "\n");
        }
        // interact runs start on the FX thread and waits for it.
        interact(() -> new FXMLogin().start(new Stage()));
    }

    private static void registrar(String documento) {
        // The reply is ignored; the document is placed into the JSON unescaped, which suits digit
        // strings.
        new CtrHttpApi().consulta("registro", "{\"documento\": \"" + documento + "\",\"contrasena\": \"secreta\"}");
    }

    private void llenarIngreso(String documento, String contrasena, String motivo) {
        escribir("#txtDocumentoLogin", documento);
        escribir("#txtContrasenaLogin", contrasena);
        elegir("#cboMotivo", motivo);
    }

    private void escribir(String id, String valor) {
        // Sets the whole text on the FX thread in one step instead of typing it.
        interact(() -> lookup(id).queryTextInputControl().setText(valor));
    }

    private void elegir(String id, String nombre) {
        ComboBox<?> combo = lookup(id).queryComboBox();
        // Picks the first item whose toString equals nombre; the model classes show their name
        // there. A name not in the list selects nothing and raises no error.
        interact(() -> combo.getItems().stream().filter(o -> o.toString().equals(nombre)).findFirst()
                .ifPresent(o -> combo.getSelectionModel().select(combo.getItems().indexOf(o))));
    }

    private void pulsar(String id) {
        interact(lookup(id).queryButton()::fire);
    }

    private String mensajeTras(String boton, String etiqueta) {
        pulsar(boton);
        return lookup(etiqueta).queryLabeled().getText();
    }

    /** Presses the button, which shows a Swing dialog, and closes that dialog. */
    private String dialogo(String boton, String respuesta) throws Exception {
        // runLater does not wait, so this thread stays free to find and close the dialog the press
        // opens.
        Platform.runLater(lookup(boton).queryButton()::fire);
        return cerrarDialogo(respuesta);
    }

    /**
     * Waits for the dialog, types respuesta when it asks for input, and returns its message. The
     * FX thread may open another dialog at once, so this does not wait for it.
     */
    private static String cerrarDialogo(String respuesta) throws Exception {
        // Up to 100 checks 100 ms apart, about ten seconds, before failing.
        for (int intento = 0; intento < 100; intento++) {
            for (JDialog dialogo : dialogosAbiertos()) {
                // A JOptionPane dialog holds its option pane as the first child of its content
                // pane.
                JOptionPane panel = (JOptionPane) dialogo.getContentPane().getComponent(0);
                SwingUtilities.invokeAndWait(() -> {
                    // For an input dialog this becomes the typed answer; null leaves it empty.
                    // Both steps run on the Swing thread, and invokeAndWait returns once the
                    // dialog is gone.
                    panel.setInputValue(respuesta);
                    dialogo.dispose();
                });
                // Only the first showing dialog is closed per call.
                return panel.getMessage().toString();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se mostró ningún mensaje");
    }

    private static List<JDialog> dialogosAbiertos() {
        // getWindows also lists hidden and disposed windows, so only showing JDialogs are kept.
        return Arrays.stream(java.awt.Window.getWindows())
                .filter(v -> v instanceof JDialog && v.isShowing()).map(v -> (JDialog) v)
                .collect(Collectors.toList());
    }
}
