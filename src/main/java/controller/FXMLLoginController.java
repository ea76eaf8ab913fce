/*
 * Runs the login and sign-up window of a station: on load it reads the station id, station name
 * and exit password from telecentro.txt, fills the combo boxes from the "tiposDocumento" and
 * "motivos" services, and starts a daemon thread that posts a tick to the FX thread once a second.
 * Each tick swaps between a logo pane and the form pane, based on an idle counter that mouse moves
 * and key presses reset. Login sends the credentials, reason and topic to the "login" service. A
 * numeric answer opens the session window with that id, stops the ticker and closes this window.
 * Sign-up checks its fields locally before posting them to "registro", and the close button exits
 * only for the password from the config file. The api, parser and lists are created once in
 * initialize and shared by every handler.
 */
package controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import model.mdl_Actividad;
import model.mdl_Genero;
import model.mdl_Motivo;
import model.mdl_TipoDocumento;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * FXML controller for the login and sign-up panes. initialize must run before any handler, because
 * it creates the api, parser, pattern and lists that the handlers use.
 */
public class FXMLLoginController implements Initializable {

    /**
     * hbxFormulario and hbxLogos each fill the screen, and mostrarOcultarFormulario shows only one
     * of them at a time.
     */
    @FXML
    private HBox hbxFormulario;
    @FXML
    private HBox hbxLogos;
    @FXML
    private AnchorPane apnLogin;

    /**
     * Only one of pnlLogin and pnlRegistro is shown; abrirLogin and abrirRegistro swap them and
     * clear the fields of the pane they open.
     */
    @FXML
    private Pane pnlLogin;
    @FXML
    private Pane pnlRegistro;
    @FXML
    private Button btnCerrar;

    @FXML
    private TextField txtDocumentoLogin;
    @FXML
    private PasswordField txtContrasenaLogin;
    @FXML
    private ComboBox cboMotivo;
    /**
     * txaTematica takes a free-text topic for ordinary reasons, while cboActividad lists
     * activities for "Taller" or "Capacitación"; the cboMotivo listener keeps exactly one of them
     * visible.
     */
    @FXML
    private TextArea txaTematica;
    @FXML
    private ComboBox cboActividad;
    @FXML
    private Button btnIngresar;
    @FXML
    private Button btnAbrirRegistro;
    /**
     * hbxEsperaLogin is the waiting box shown while the login call runs; mensajeLogin hides it and
     * shows hbxMensajeLogin with the result text.
     */
    @FXML
    private HBox hbxEsperaLogin;
    @FXML
    private HBox hbxMensajeLogin;
    @FXML
    private Label lblMensajeLogin;

    @FXML
    private ComboBox cboTipoDocumento;
    @FXML
    private TextField txtDocumento;
    @FXML
    private TextField txtDocumentoValidar;
    @FXML
    private TextField txtNombre;
    @FXML
    private TextField txtApellido;
    @FXML
    private DatePicker dtpFechaNacimiento;
    @FXML
    private ComboBox cboGenero;
    @FXML
    private TextField txtBarrio;
    @FXML
    private TextField txtTelefono;
    @FXML
    private TextField txtOcupacion;
    @FXML
    private TextField txtCorreo;
    @FXML
    private PasswordField txtContrasena;
    @FXML
    private PasswordField txtContrasenaValidar;
    @FXML
    private CheckBox chbTratamiento;
    @FXML
    private Button btnRegistrarse;
    @FXML
    private Button btnAbrirLogin;
    @FXML
    private HBox hbxEspera;
    @FXML
    private HBox hbxMensajeRegistro;
    @FXML
    private Label lblMensajeRegistro;

    /**
     * Set from the last line of telecentro.txt. If the file can't be read they keep 0 and null,
     * and with a null contrasenaMaster no typed password equals it, so the close button never
     * exits.
     */
    private int idTelecentro;
    private String nombrePuesto;
    private String contrasenaMaster;
    private Screen screen;
    private CtrHttpApi api;
    private JSONParser parser;
    /**
     * Raw arrays taken from the "respuesta" of each service; they are only read while building the
     * lists below.
     */
    private JSONArray arrayMotivos;
    private JSONArray arrayTipoDocumento;
    private JSONArray arrayGenero;
    private JSONArray arrayActividades;
    /**
     * Backing lists of the combo boxes. Each starts with a placeholder of id 0, or sigla 'N' for
     * gender, which the validation code reads as "nothing chosen".
     */
    private ObservableList<mdl_Motivo> listaMotivos;
    private ObservableList<mdl_TipoDocumento> listaTiposDocumento;
    private ObservableList<mdl_Genero> listaGenero;
    private ObservableList<mdl_Actividad> listaActividades;
    /**
     * Compiled once in initialize and reused by every sign-up attempt.
     */
    private Pattern pattern;
    /**
     * Ticker thread; it loops while correrHilo is true, and abrirEquipo sets it to false before
     * closing this window.
     */
    private Thread thread;
    private boolean correrHilo = true;
    /**
     * Seconds since the last mouse move or key press. It is only changed on the FX thread, by the
     * event filters and by each tick.
     */
    private int segundosOcultarFormularios = 0;
    /**
     * Idle seconds after which the logos replace the form.
     */
    private final int segundosEspera = 30;
    /**
     * The steps run in order: the config comes first so that idTelecentro is known to later
     * service calls, and api and parser are built before the first call.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cargarConfiguracionTelecentro();
        api = new CtrHttpApi();
        parser = new JSONParser();
        //Patron para validar el correo electrónico
        pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        //Ocultar los campos 30 segundos
        screen = Screen.getPrimary();
        // Both boxes are sized to the primary screen's visual bounds, and the logos show first.
        // The first tick, a second later, raises the counter to 1, which is below 30, so the form
        // appears.
        Rectangle2D bounds = screen.getVisualBounds();
        hbxLogos.setPrefSize(bounds.getWidth(), bounds.getHeight());
        hbxLogos.setAlignment(Pos.CENTER);
        hbxFormulario.setPrefSize(bounds.getWidth(), bounds.getHeight());
        hbxFormulario.setAlignment(Pos.CENTER);
        hbxLogos.setVisible(true);
        hbxLogos.setManaged(true);
        hbxFormulario.setVisible(false);
        hbxFormulario.setManaged(false);
        // Filters run in the capture phase, so every mouse move or key press anywhere under
        // apnLogin resets the idle counter before any control handles or consumes the event.
        apnLogin.addEventFilter(MouseEvent.MOUSE_MOVED, event -> segundosOcultarFormularios = 0);
        apnLogin.addEventFilter(KeyEvent.KEY_PRESSED, event -> segundosOcultarFormularios = 0);
        // The thread never touches the UI itself: it sleeps one second, then hands updater to
        // Platform.runLater, so the counter and pane changes happen on the FX thread.
        thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Runnable updater = new Runnable() {
                            @Override
                            public void run() {
                                mostrarOcultarFormulario();
                            }
                        };
                        while (correrHilo) {        // loop until correrHilo is set to false
                            try {
                                // An interrupt is ignored and the loop goes on to post the next
                                // tick.
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                            Platform.runLater(updater);
                        }
                    }
                });
        // As a daemon, the ticker does not keep the JVM alive once the application ends.
        thread.setDaemon(true);
        thread.start();
        //Paneles Login y Registro
        pnlLogin.setVisible(true);
        pnlLogin.setManaged(true);
        pnlRegistro.setVisible(false);
        pnlRegistro.setManaged(false);
        txaTematica.setVisible(true);
        txaTematica.setManaged(true);
        cboActividad.setVisible(false);
        cboActividad.setManaged(false);
        //Label de error o de espera
        hbxEsperaLogin.setVisible(false);
        hbxEsperaLogin.setManaged(false);
        hbxMensajeLogin.setVisible(false);
        hbxMensajeLogin.setManaged(false);
        hbxEspera.setVisible(false);
        hbxEspera.setManaged(false);
        hbxMensajeRegistro.setVisible(false);
        hbxMensajeRegistro.setManaged(false);
        //Creando las listas para los ComboBox
        listaTiposDocumento = FXCollections.observableArrayList();
        listaMotivos = FXCollections.observableArrayList();
        listaGenero = FXCollections.observableArrayList();
        listaActividades = FXCollections.observableArrayList();
        //Agregarle un valor por defecto a las listas
        listaTiposDocumento.add(new mdl_TipoDocumento(
                0,
                "TIPO DE DOCUMENTO",
                "NA"
        ));
        listaMotivos.add(new mdl_Motivo(0, "INGRESE EL MOTIVO"));
        // Genders are fixed here, not fetched; registrarse rejects sigla 'N'.
        listaGenero.add(new mdl_Genero(0, "GÉNERO", 'N'));
        listaGenero.add(new mdl_Genero(1, "MASCULINO", 'M'));
        listaGenero.add(new mdl_Genero(2, "FEMENINO", 'F'));
        listaGenero.add(new mdl_Genero(3, "OTRO", 'O'));
        // The activity combo gets its placeholder and selection at once, so ingresar always finds
        // a value even if the service calls below fail.
        listaActividades.add(new mdl_Actividad(0, "SELECCIONE LA TEMÁTICA"));
        cboActividad.setItems(listaActividades);
        cboActividad.getSelectionModel().selectFirst();
        // The picker text is written and read with "yyyy-dd-MM", year then day then month, so 5
        // March 2001 shows as "2001-05-03". Blank text gives a null value, which registrarse
        // reports as a missing field.
        dtpFechaNacimiento.setConverter(new StringConverter<LocalDate>() {
            private DateTimeFormatter dateTimeFormatter
                    = DateTimeFormatter.ofPattern("yyyy-dd-MM");

            @Override
            public String toString(LocalDate localDate) {
                if (localDate == null) {
                    return "";
                }
                return dateTimeFormatter.format(localDate);
            }

            @Override
            public LocalDate fromString(String dateString) {
                if (dateString == null || dateString.trim().isEmpty()) {
                    return null;
                }
                return LocalDate.parse(dateString, dateTimeFormatter);
            }
        });
        //Combo Box y validacion de campos
        try {
            // Each service replies with an object whose "respuesta" holds the array. A
            // ParseException anywhere in this block skips the rest of it, including the cboMotivo
            // listener, and the catch sets the combos with their default items only.
            arrayTipoDocumento = (JSONArray) ((JSONObject) parser.parse(api.consulta("tiposDocumento", "{}"))).get("respuesta");
            arrayMotivos = (JSONArray) ((JSONObject) parser.parse(api.consulta("motivos", "{}"))).get("respuesta");
            //Se genera la lista de mdl_TipoDocumento en base a los datos recibidos del servicio
            //"tiposDocumento", y asi tambien se genera la lista de motivos "mdl_Motivo:motivos"
            for (Object obj : arrayTipoDocumento) {
                JSONObject tipo = (JSONObject) obj;
                // Ids are read through toString before Integer.parseInt, so they parse whether the
                // service sends them as JSON numbers or as strings.
                listaTiposDocumento.add(new mdl_TipoDocumento(
                        Integer.parseInt(tipo.get("TIP_TipoDocumento").toString()),
                        tipo.get("TIP_Nombre").toString(),
                        tipo.get("TIP_Sigla").toString()
                )
                );
            }
            for (Object obj : arrayMotivos) {
                JSONObject motivo = (JSONObject) obj;
                listaMotivos.add(new mdl_Motivo(
                        Integer.parseInt(motivo.get("MOT_Motivo").toString()),
                        motivo.get("MOT_Nombre").toString()
                )
                );
            }
            //Pasando los datos al cboTipoDocumento
            cboTipoDocumento.setItems(listaTiposDocumento);
            cboTipoDocumento.getSelectionModel().selectFirst();
            //Pasando los datos al cboMotivo
            cboMotivo.setItems(listaMotivos);
            cboMotivo.getSelectionModel().selectFirst();
            //Evento que manege el cambio del comboBox: cboMotivo cuando cambia este cambien los valores del comboBox: cboActividad
            cboMotivo.getSelectionModel().selectedItemProperty().addListener((ObservableValue observable, Object oldValue, Object newValue) -> {
                if (newValue != null) {
                    String seleccion = ((mdl_Motivo) cboMotivo.getValue()).getNombre();
                    // Resetting to the placeholder first keeps an activity chosen under an earlier
                    // reason from carrying over to the new one.
                    cboActividad.getSelectionModel().selectFirst();
                    if (!seleccion.equalsIgnoreCase("Taller") && !seleccion.equalsIgnoreCase("Capacitación")) {
                        txaTematica.setVisible(true);
                        txaTematica.setManaged(true);
                        cboActividad.setVisible(false);
                        cboActividad.setManaged(false);
                    } else {
                        //Aqui se deben de pasar todos los talleres de acuerdo al telecentro
                        String json = "{\"idTelecentro\": \"" + idTelecentro + "\"}";
                        try {
                            JSONObject consulta = (JSONObject) parser.parse(api.consulta("getActividades", json));
                            JSONObject respuesta = (JSONObject) consulta.get("respuesta");
                            // "Talleres" is the default list. "Capacitación", in any letter case,
                            // selects "Capacitaciones" instead.
                            arrayActividades = (JSONArray) respuesta.get("Talleres");
                            // cboActividad's items are the listaActividades list set in
                            // initialize, so clearing them empties that list before it is rebuilt
                            // below.
                            cboActividad.getItems().clear();
                            switch (seleccion.toLowerCase()) {
                                case "talleres":
                                    arrayActividades = (JSONArray) respuesta.get("Talleres");
                                    break;
                                case "capacitación":
                                    arrayActividades = (JSONArray) respuesta.get("Capacitaciones");
                                    break;

                            }
                            // The clear removed the placeholder, so it is added back first to keep
                            // id 0 as the "none chosen" entry that ingresar maps to free text.
                            listaActividades.add(new mdl_Actividad(0, "SELECCIONE LA TEMÁTICA"));
                            for (Object obj : arrayActividades) {
                                JSONObject actividad = (JSONObject) obj;
                                listaActividades.add(new mdl_Actividad(
                                        Integer.parseInt(actividad.get("ACT_Actividad").toString()),
                                        actividad.get("ACT_Tematica").toString()
                                )
                                );
                            }
                            // Leaves the combo on "SELECCIONE LA TEMÁTICA" after each reload.
                            cboActividad.getSelectionModel().selectFirst();
                            cboActividad.setItems(listaActividades);
                        } catch (ParseException ex) {
                            Logger.getLogger(FXMLLoginController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // Reached after both success and parse failure, so for these two reasons
                        // the activity combo always replaces the text area.
                        txaTematica.setVisible(false);
                        txaTematica.setManaged(false);
                        cboActividad.setVisible(true);
                        cboActividad.setManaged(true);
                    }
                }
            });
            //Pasando los datos al cboGenero
            cboGenero.setItems(listaGenero);
            cboGenero.getSelectionModel().selectFirst();

        } catch (ParseException ex) {
            Logger.getLogger(FXMLLoginController.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.getCause());
            cboTipoDocumento.setItems(listaTiposDocumento);
            cboTipoDocumento.getSelectionModel().selectFirst();
            cboMotivo.setItems(listaMotivos);
            cboMotivo.getSelectionModel().selectFirst();
            cboGenero.setItems(listaGenero);
            cboGenero.getSelectionModel().selectFirst();
        }
        //Validando o limitando los caracteres en los textField
        txtDocumento.addEventHandler(KeyEvent.KEY_TYPED, event -> SoloNumerosEnteros(event));
        txtDocumentoLogin.addEventHandler(KeyEvent.KEY_TYPED, event -> SoloNumerosEnteros(event));
        txtDocumentoValidar.addEventHandler(KeyEvent.KEY_TYPED, event -> SoloNumerosEnteros(event));
        txtTelefono.addEventHandler(KeyEvent.KEY_TYPED, event -> SoloNumerosEnteros(event));
        /*
        Creando los eventos de los botones
         */
        btnCerrar.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cerrarVentana();
                event.consume();
            }
        });
        btnAbrirLogin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                abrirLogin();
                event.consume();
            }
        });
        btnAbrirRegistro.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                abrirRegistro();
                event.consume();
            }
        });
        btnIngresar.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ingresar(event);
                event.consume();
            }
        });
        btnAbrirRegistro.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                abrirRegistro();
                event.consume();
            }
        });
        btnRegistrarse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                registrarse();
                event.consume();
            }
        });
    }

    /**
     * Reads telecentro.txt from the working directory and passes each line through
     * CtrEncriptar.desencriptar. The result is split on '|' into id, station name and exit
     * password, so a decoded "7|PUESTO1|xyz" gives 7, "PUESTO1" and "xyz". Every line overwrites
     * the fields, so the last line wins. Only IOException is caught; a line with too few parts or
     * a non-numeric id throws out of initialize.
     */
    private void cargarConfiguracionTelecentro() {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File("telecentro.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] config = CtrEncriptar.desencriptar(line).split("\\|");
                idTelecentro = Integer.parseInt(config[0]);
                nombrePuesto = config[1];
                contrasenaMaster = config[2];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per tick on the FX thread. At 29 idle seconds the form still shows; at 30 and
     * beyond the logos show. The next input resets the count to 0, and the following tick brings
     * the form back, so the form can take up to a second to return.
     */
    private void mostrarOcultarFormulario() {
        segundosOcultarFormularios++;
        if (segundosOcultarFormularios >= segundosEspera) {
            hbxLogos.setVisible(true);
            hbxLogos.setManaged(true);
            hbxFormulario.setVisible(false);
            hbxFormulario.setManaged(false);
        } else {
            hbxLogos.setVisible(false);
            hbxLogos.setManaged(false);
            hbxFormulario.setVisible(true);
            hbxFormulario.setManaged(true);
        }
    }

    /**
     * Clears the login fields and returns reason and activity to their placeholders. The
     * placeholder reason is not a workshop, so the listener switches back to the text area when
     * the selection changes.
     */
    private void abrirLogin() {
        pnlLogin.setVisible(true);
        pnlLogin.setManaged(true);
        pnlRegistro.setVisible(false);
        pnlRegistro.setManaged(false);
        txtDocumentoLogin.setText("");
        txtContrasenaLogin.setText("");
        cboMotivo.getSelectionModel().selectFirst();
        cboActividad.getSelectionModel().selectFirst();
        txaTematica.setText("");
        hbxMensajeLogin.setVisible(false);
        lblMensajeLogin.setText("");
    }

    /**
     * Clears every sign-up field, resets both combos to their placeholders, clears the picker's
     * editor text and unchecks the consent box.
     */
    private void abrirRegistro() {
        pnlLogin.setVisible(false);
        pnlLogin.setManaged(false);
        pnlRegistro.setVisible(true);
        pnlRegistro.setManaged(true);
        cboTipoDocumento.getSelectionModel().selectFirst();
        cboGenero.getSelectionModel().selectFirst();
        txtDocumento.setText("");
        txtDocumentoValidar.setText("");
        txtNombre.setText("");
        txtApellido.setText("");
        dtpFechaNacimiento.getEditor().clear();
        txtBarrio.setText("");
        txtTelefono.setText("");
        txtOcupacion.setText("");
        txtCorreo.setText("");
        txtContrasena.setText("");
        txtContrasenaValidar.setText("");
        chbTratamiento.setSelected(false);
        hbxMensajeRegistro.setVisible(false);
        lblMensajeRegistro.setText("");
    }

    /**
     * Shows the waiting box before reading the fields. Activity id 0 means the topic is the typed
     * text and idActividad is -1. Otherwise the activity supplies both: for reason "Taller" and
     * activity (14, "Excel"), tematica is "Excel" and idActividad is 14.
     */
    private void ingresar(ActionEvent event) {
        hbxEsperaLogin.setVisible(true);
        hbxEsperaLogin.setManaged(true);
        String documento = txtDocumentoLogin.getText();
        String contrasena = txtContrasenaLogin.getText().trim();
        int motivo = ((mdl_Motivo) cboMotivo.getValue()).getId();
        mdl_Actividad actividad = (mdl_Actividad) cboActividad.getValue();

        String tematica;
        int idActividad;
        if (actividad.getId() == 0) {
            tematica = txaTematica.getText().trim();
            idActividad = -1;
        } else {
            tematica = actividad.getNombre();
            idActividad = actividad.getId();
        }

        // Document, password, a reason other than the placeholder, and a topic are all required;
        // any gap swaps the waiting box for a message and stops.
        if (documento.isEmpty() || contrasena.isEmpty() || motivo == 0 || tematica.isEmpty()) {
            mensajeLogin("Debe completar los campos!!!");
            return;
        }
        //Informacion para enviar al servicio "login"
        String json = "{\"telecentro\": \"" + idTelecentro
                + "\",\"documento\": \"" + JSONObject.escape(documento.trim())
                + "\",\"nombrePuesto\": \"" + nombrePuesto
                + "\",\"contrasena\": \"" + JSONObject.escape(contrasena.trim())
                + "\",\"motivo\": \"" + motivo
                + "\",\"tematica\": \"" + JSONObject.escape(tematica.trim())
                + "\",\"idActividad\": \"" + idActividad
                + "\"}";
        try {
            //Parsear la informacion que se esta recibiendo desde el servicio "login"
            JSONObject consulta = (JSONObject) parser.parse(api.consulta("login", json));
            // The reply must carry "status" and "respuesta". Status "200" with any respuesta other
            // than "false" is taken as the usage id, so "1532" opens the session with 1532.
            String status = consulta.get("status").toString();
            String respuesta = consulta.get("respuesta").toString();
            //Si el status = 200 que se pudo acceder al servidor,
            if (status.equals("200")) {
                //Si la respuesta es diferente de false quiere decir que todo fue correcto
                if (!respuesta.equals("false")) {
                    abrirEquipo(event, Long.parseLong(respuesta));
                } else {
                    mensajeLogin("Datos incorrectos!!!");
                }
            } else {
                mensajeLogin("Se ha producido un error");
            }
        } catch (ParseException ex) {
            mensajeLogin("Se ha producido un error");
        }

    }

    /**
     * Replaces the waiting box with the message box and sets its text.
     */
    private void mensajeLogin(String mensaje) {
        hbxEsperaLogin.setVisible(false);
        hbxEsperaLogin.setManaged(false);
        hbxMensajeLogin.setVisible(true);
        hbxMensajeLogin.setManaged(true);
        lblMensajeLogin.setText(mensaje);
    }

    /**
     * A throwaway JFrame set always-on-top owns the dialogs and is disposed afterward. Cancel or
     * empty input does nothing else, and only an exact match of the master password reaches
     * System.exit(0), which also ends the daemon ticker.
     */
    private void cerrarVentana() {
        JFrame jf = new JFrame();
        jf.setAlwaysOnTop(true);
        String contrasena = JOptionPane.showInputDialog(jf, "Ingrese la contraseña para salir");
        // Solo se cierra la aplicación si la contraseña ingresada es la maestra
        if (contrasena != null && !contrasena.isEmpty()) {
            if (contrasena.equals(contrasenaMaster)) {
                JOptionPane.showMessageDialog(jf, "Hasta luego!!!");
                System.exit(0);
            } else {
                JOptionPane.showMessageDialog(jf, "No tiene permisos para realizar esta acción!!!");
            }
        }
        jf.dispose();

    }

    /**
     * Loads the session view and hands idUso to its controller before showing it. The new stage
     * sits at the top-left of the visual bounds, stays on top, can't be resized and ignores close
     * requests. If the FXML fails to load, the error is logged and the login window stays open.
     */
    private void abrirEquipo(ActionEvent event, long idUso) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/xml/FXMLSesion.fxml"));
            Parent root = loader.load();
            FXMLSesionController controlador = loader.getController();
            controlador.setIdUso(idUso);
            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.toFront();
            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setOnCloseRequest((WindowEvent we) -> {
                we.consume();
            });
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            stage.setScene(scene);
            stage.show();

            // The source is btnIngresar, so its scene's window is this login stage.
            Node source = (Node) event.getSource();

            Stage stagePrincipal = (Stage) source.getScene().getWindow();
            // The loop stops after its current sleep; a tick already posted may still run once.
            correrHilo = false;
            //Cerrar la ventana actual
            stagePrincipal.close();
        } catch (IOException ex) {
            Logger.getLogger(FXMLLoginController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * VALIDACION DEL FORMULARIO DE REGISTRO Y ENVIO DE DATOS AL SERVICIO
     * "REGISTRO"
     */
    private void registrarse() {
        //Recibir y limpiar el Label de mensaje
        hbxMensajeRegistro.setVisible(false);
        // The old message is hidden and the waiting box shown; each early return below goes
        // through mensajeRegistro, which hides the waiting box again.
        lblMensajeRegistro.setText("");
        hbxMensajeRegistro.setManaged(false);
        hbxEspera.setVisible(true);
        hbxEspera.setManaged(true);
        //Recibiendo los datos de los campos y limpiando espacios al principio o final del campo 
        int tipoDocumento = ((mdl_TipoDocumento) cboTipoDocumento.getValue()).getId();
        String documento = txtDocumento.getText().trim();
        String documentoValidar = txtDocumentoValidar.getText().trim();
        String nombre = txtNombre.getText().trim();
        String apellido = txtApellido.getText().trim();
        LocalDate fechaNacimiento = dtpFechaNacimiento.getValue();
        char genero = ((mdl_Genero) cboGenero.getValue()).getSigla();
        String barrio = txtBarrio.getText().trim();
        // The phone is optional, and an empty field is sent as 0. Only digits can be typed, but
        // pasted text or a value past the long range is refused with a message.
        long telefono;
        try {
            telefono = Long.parseLong(txtTelefono.getText().trim().isEmpty() ? "0" : txtTelefono.getText().trim());
        } catch (NumberFormatException ex) {
            mensajeRegistro("Debe ingresar un teléfono válido!!!");
            return;
        }
        String ocupacion = txtOcupacion.getText().trim();
        String correo = txtCorreo.getText().trim();
        // Because the pattern is anchored with ^ and $, find() succeeds only when the whole
        // address matches.
        Matcher validarCorreo = pattern.matcher(correo);
        String contrasena = txtContrasena.getText().trim();
        String contrasenaValidar = txtContrasenaValidar.getText().trim();
        boolean tratamiento = chbTratamiento.isSelected();
        //CONDICIONES PARA HACER EL REGISTRO (VALIDACION DEL FORMULARIO)
        if (tipoDocumento == 0) {
            mensajeRegistro("Debe seleccionar el tipo de documento!!!");
            return;
        }
        if (genero == 'N') {
            mensajeRegistro("Debe seleccionar un género!!!");
            return;
        }
        if (documento.isEmpty() || documentoValidar.isEmpty() || nombre.isEmpty()
                || apellido.isEmpty() || fechaNacimiento == null || barrio.isEmpty()
                || ocupacion.isEmpty() || correo.isEmpty()
                || contrasena.isEmpty() || contrasenaValidar.isEmpty()) {
            mensajeRegistro("Debe completar todos los campos requeridos!!!");
            return;
        }
        if (!validarCorreo.find()) {
            mensajeRegistro("Debe ingresar un dirección de correo electrónico válida!!!");
            return;
        }
        // Documents are compared ignoring case, while passwords must match exactly.
        if (!documento.equalsIgnoreCase(documentoValidar)) {
            mensajeRegistro("Los documentos no coinciden!!!");
            return;
        }
        if (!contrasena.equals(contrasenaValidar)) {
            mensajeRegistro("Las contraseñas no coinciden!!!");
            return;
        }
        if (!tratamiento) {
            mensajeRegistro("Para registrarse debe aprobar el tratamiento de sus datos personales!!!");
            return;
        }
        //INFORMACION PARA ENVIAR al servicio "registro"
        String json = "{\"tipoDocumento\": \"" + tipoDocumento + "\","
                + "\"documento\": \"" + JSONObject.escape(documento) + "\","
                + "\"nombre\": \"" + JSONObject.escape(nombre) + "\","
                + "\"apellido\": \"" + JSONObject.escape(apellido) + "\","
                + "\"fechaNacimiento\": \"" + fechaNacimiento + "\","
                + "\"genero\": \"" + genero + "\","
                + "\"barrio\": \"" + JSONObject.escape(barrio) + "\","
                + "\"telefono\": \"" + telefono + "\","
                + "\"ocupacion\": \"" + JSONObject.escape(ocupacion) + "\","
                + "\"correo\": \"" + JSONObject.escape(correo) + "\","
                + "\"contrasena\": \"" + JSONObject.escape(contrasena) + "\","
                + "\"tratamientoDatos\": \"" + tratamiento + "\"}";

        try {
            //Se envia la informacion tipo JSON al servicio "registro"
            JSONObject consulta = (JSONObject) parser.parse(api.consulta("registro", json));
            // Status "200" with "true" means registered. Status "200" with any other answer shows
            // that answer's text to the user, and any other status shows a generic failure.
            String status = consulta.get("status").toString();
            String respuesta = consulta.get("respuesta").toString();
            //Se valida la respuesta del servidor y se muestra un mensaje
            if (status.equals("200")) {
                //Si la respuesta es true quiere decir que el registro fue hecho correctamente
                if (respuesta.equals("true")) {
                    mensajeRegistro("Usuario registrado correctamente");
                } else {
                    mensajeRegistro(respuesta);
                }
            } else {
                mensajeRegistro("No se ha podido ingresar el usuario");
            }
        } catch (ParseException ex) {
            mensajeRegistro("No se ha podido ingresar el usuario");
        }
    }

    /**
     * Used for both success and error text; it always hides the waiting box.
     */
    private void mensajeRegistro(String mensaje) {
        hbxMensajeRegistro.setVisible(true);
        hbxMensajeRegistro.setManaged(true);
        lblMensajeRegistro.setText(mensaje);
        hbxEspera.setVisible(false);
        hbxEspera.setManaged(false);
    }

    /**
     * Consumes KEY_TYPED events whose first character is not a digit, so that character never
     * reaches the field. Character.isDigit also accepts digits of other scripts. An empty
     * character string makes charAt throw; the exception is swallowed and the event is left
     * untouched.
     */
    public void SoloNumerosEnteros(KeyEvent keyEvent) {
        try {
            char key = keyEvent.getCharacter().charAt(0);
            if (!Character.isDigit(key)) {
                keyEvent.consume();
            }
        } catch (Exception e) {
        }

    }
}
