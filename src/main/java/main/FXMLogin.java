/*
 * Serves as the JavaFX entry point and chooses the first screen by whether telecentro.txt holds a
 * readable configuration. start decrypts the file's first line and splits it on "|"; with at least
 * three fields it keeps the password in contrasenaMaster and shows the login in a locked
 * full-screen stage, otherwise the configuration screen in a plain window. Both stage builders
 * load the FXML path held in urlFxml, so start sets it before calling either one.
 */
package main;

import controller.CtrEncriptar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FXMLogin extends Application {

    private Parent root;   
    private String urlFxml;
    public String contrasenaMaster;
    
    @Override
    public void start(Stage primaryStage) {        
        primaryStage.getIcons().add(new Image("/assets/icono.png"));
        urlFxml = "/xml/FXMLConfiguracion.fxml";       
        String line = cargarConfiguracion();

        try {           
            if (line != null) {
                // The decrypted line is id|puesto|contrasena. The regex needs "|" escaped. Fewer
                // than three fields throws, and the catch below opens the configuration screen.
                String configuracion [] = CtrEncriptar.desencriptar(line).split("\\|");
                // Index 2 holds the master password: "5|Puesto1|abc" gives "abc". split drops
                // trailing empty strings, so "5|Puesto1|" yields two fields and throws here.
                contrasenaMaster = configuracion[2];
                urlFxml = "/xml/FXMLLogin.fxml";
                configStageLogin(primaryStage);
            } else {
                urlFxml = "/xml/FXMLConfiguracion.fxml";
                stageDefault(primaryStage);
            }
        } catch (Exception ex) {
            // A line that can't be read counts as no configuration.
            urlFxml = "/xml/FXMLConfiguracion.fxml";
            stageDefault(primaryStage);
        }
    }
    
    /**
     * Only the first line is returned; null means the file is empty, missing or unreadable. The
     * relative path resolves against the working directory, as when the file is written.
     */
    public String cargarConfiguracion(){
        String line;
        try (BufferedReader bufferRead = new BufferedReader(new FileReader(new File("telecentro.txt")));) {

            if ((line = bufferRead.readLine()) != null) {
                return line;
            }
        } catch (IOException e) {
            // Missing or unreadable file: not configured yet
        }
        return null;
    }

    private void stageDefault(Stage primaryStage) {
        try {
            // If loading throws IOException, the stage is never shown.
            root = FXMLLoader.load(getClass().getResource(urlFxml));
            Scene scene = new Scene(root);
            primaryStage.setTitle("Configuración");
            primaryStage.setResizable(false);
            primaryStage.setScene(scene);
            primaryStage.show();

        } catch (IOException e) {

        }
    }

    public void configStageLogin(Stage primaryStage) {

        try {
            root = FXMLLoader.load(getClass().getResource(urlFxml));
            Scene scene = new Scene(root);

            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();

            primaryStage.setX(bounds.getMinX());
            primaryStage.setY(bounds.getMinY());
            primaryStage.setWidth(bounds.getWidth());
            primaryStage.setHeight(bounds.getHeight());
            primaryStage.setMaximized(true);
            primaryStage.setFullScreenExitHint("");
            primaryStage.setAlwaysOnTop(true);
            primaryStage.setResizable(false);
            // initStyle is only allowed before the stage is first shown; JavaFX throws
            // IllegalStateException after that.
            primaryStage.initStyle(StageStyle.UNDECORATED);
            // The login window cannot be closed by the user
            primaryStage.setOnCloseRequest(e -> e.consume());
            primaryStage.setScene(scene);
            primaryStage.show();
        } catch (IOException e) {

        }

    }
   
    public static void main(String[] args) {
        // launch creates the Application instance and calls start on the JavaFX application
        // thread.
        launch(args);
    }
    
}
