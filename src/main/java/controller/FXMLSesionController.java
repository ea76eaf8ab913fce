/*
 * Ends a usage session. The Finalizar button sends idUso to the "finUso" API call. When the reply
 * has status "200" and respuesta "true", it thanks the user, opens the full-screen login and
 * closes the window that holds the button. setIdUso must be called before the button is pressed,
 * or 0 is sent. Any other reply leaves the window open without a message, and a parse error shows
 * a generic error dialog.
 */
package controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FXMLSesionController implements Initializable {
    
    @FXML private AnchorPane anpPrincipal;
    @FXML private Button btnFinalizar;

    private CtrHttpApi api;
    private JSONParser parser;
    private long idUso;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        api = new CtrHttpApi();
        parser = new JSONParser();

        btnFinalizar.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cerrarSesion(event);
                event.consume();
            }
        });
    }

    private void cerrarSesion(ActionEvent event) {
        JSONObject jsonApi;
        String json;
        
        // The id is sent as a quoted string, so idUso 42 becomes {"idUso": "42"}.
        json = "{\"idUso\": \""+idUso+"\"}";
        try {
            jsonApi = (JSONObject) parser.parse(api.consulta("finUso", json));
            // Both values are compared as text, so a numeric status 200 in the reply also matches
            // "200".
            String status = jsonApi.get("status").toString();
            String respuesta = jsonApi.get("respuesta").toString();
            if (status.equals("200") && respuesta.equals("true")) {
                JOptionPane.showMessageDialog(null, "Gracias por la visita");
                abrirLogin(event);
            }
        } catch (ParseException ex) {
            JOptionPane.showMessageDialog(null, "Se ha producido un error");
        }
    }

    private void abrirLogin(ActionEvent event) {
        Parent root;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/xml/FXMLLogin.fxml"));
            
            root = loader.load();

            Scene scene = new Scene(root);
            Stage stage = new Stage();

            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();

            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());
            // The stage covers the primary screen's visual bounds and is undecorated and kept
            // above other windows, matching the startup login stage in FXMLogin.
            stage.setMaximized(true);
            stage.setFullScreenExitHint("");
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            // The login window cannot be closed by the user
            stage.setOnCloseRequest(e -> e.consume());
            stage.setScene(scene);
            stage.show();
            
            // The current window is found from the event source, so the event must come from a
            // Node in that scene. It closes only after the login stage is shown; on IOException it
            // stays open.
            Node source = (Node) event.getSource();
            Stage stagePrincipal = (Stage) source.getScene().getWindow();
            stagePrincipal.close();
        } catch (IOException ex) {
            Logger.getLogger(FXMLSesionController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * idUso is read only when the session is closed, so it can be set any time before then.
     */
    public void setIdUso(long idUso){
        this.idUso = idUso;
    }
}
