/*
 * Lets an operator pick a telecentro from a list fetched from the API, name the workstation and
 * set a master password, then stores all three as one encrypted line in telecentro.txt. initialize
 * fills the combo box with a placeholder entry and then the entries of the "respuesta" array
 * returned by the "telecentros" query; any failure during that load shows a restart message in the
 * otherwise hidden message box. The save button runs guardarTelecentro, which checks the fields in
 * order and stops with a dialog at the first check that fails.
 */
package controller;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;

import model.mdl_Telecentro;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FXMLConfiguracionController implements Initializable {

    @FXML    private ComboBox cboTelecentro;
    @FXML    private TextField txtNombrePuesto;
    @FXML    private PasswordField txtContrasenaMaster;
    @FXML    private PasswordField txtContrasenaMasterConfirmar;
    @FXML    private Button btnGuardarTelecentro;
    @FXML    private VBox vboxMensajeTelecentro;
    @FXML    private Label lblMensajeTelecentro;
    
    private CtrHttpApi api;
    private JSONParser parser;
    private JSONArray arrayTelecentros;
    private ObservableList<mdl_Telecentro> listaTelecentros;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        api = new CtrHttpApi();
        parser = new JSONParser();
        
        vboxMensajeTelecentro.setVisible(false);
        
        listaTelecentros = FXCollections.observableArrayList();
        // Id 0 marks the placeholder, which guardarTelecentro treats the same as no selection.
        listaTelecentros.add(new mdl_Telecentro(0, "SELECCIONE EL TELECENTRO"));
        try {
            // Each array element must carry TEL_Telecentro and TEL_Nombre; a non-numeric id throws
            // NumberFormatException, which the catch below turns into the restart message.
            JSONObject jsonApi = (JSONObject) parser.parse(api.consulta("telecentros", "{}"));
            arrayTelecentros = (JSONArray) jsonApi.get("respuesta");
            
            for(Object telecentro : arrayTelecentros){
                JSONObject jsonTelecentro = (JSONObject) telecentro;
                listaTelecentros.add(new mdl_Telecentro(
                        Integer.parseInt(jsonTelecentro.get("TEL_Telecentro").toString()), 
                        jsonTelecentro.get("TEL_Nombre").toString()));
            }
            
            // Items are set only after the whole list loads, so on failure the combo box stays
            // empty.
            cboTelecentro.setItems(listaTelecentros);
            cboTelecentro.getSelectionModel().selectFirst();
        }catch (Exception e) {
            mensajeTelecentro("Algo ha salido mal, reinicie el aplicativo!!!");
        }
        
        btnGuardarTelecentro.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                guardarTelecentro();
                event.consume();
            }
        });
    }
    
    private void guardarTelecentro() {
        // An empty combo box gives a null value, which maps to 0 and fails the selection check.
        int idTelecentro = cboTelecentro.getValue() == null ? 0 : ((mdl_Telecentro) cboTelecentro.getValue()).getId();
        String nombrePuesto = txtNombrePuesto.getText().trim();
        String contrasena = txtContrasenaMaster.getText().trim();
        String contrasenaRepetir = txtContrasenaMasterConfirmar.getText().trim();
        
        if (idTelecentro == 0) {
            JOptionPane.showMessageDialog(null, "Debe seleccionar el telecentro!!!");
            return;
        }
        
        if(nombrePuesto.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Debe indicar el nombre del puesto!!!");
            return;
        }
        
        // Compared after trimming, so two empty password fields count as matching.
        if(!contrasena.equals(contrasenaRepetir)) {
            JOptionPane.showMessageDialog(null, "Las contraseñas no coinciden!!!");
            return;
        }
        
        try {
            // Configuration line: id|puesto|contrasena, stored encrypted
            CtrEncriptar encriptar = new CtrEncriptar();
            // The path is relative to the working directory, and any existing file is overwritten;
            // FXMLogin reads the same file name at startup.
            PrintWriter writer = new PrintWriter("telecentro.txt", "UTF-8");
            writer.println(encriptar.encriptar(idTelecentro+"|"+nombrePuesto+"|"+contrasena));
            writer.flush();
            writer.close();
            // FXMLogin reads the file only in start, so the new setting applies after a restart.
            mensajeTelecentro("Telecentro asignado correctamente, verifique reiniciando el aplicativo.");
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            mensajeTelecentro("No ha sido posible asignar el telecentro, conmúniquese con soporte.");
        }
    }
    
    private void mensajeTelecentro(String mensaje) {
        vboxMensajeTelecentro.setVisible(true);
        lblMensajeTelecentro.setText(mensaje);
    }
    
}
