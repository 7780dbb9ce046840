package com.mycompany.generatorcapture;

import com.mycompany.others.Alerts;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.pcap4j.core.PcapNetworkInterface;

/**
 * JavaFX entry point. The primary stage is kept so that later dialogs can use it as their owner.
 */
public class MainApp extends Application {
    private Stage primaryStage;

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("Generátor síťového provozu");
        showHlavniOkno();
    }

    /**
     * Otevře se hlavní okno aplikace (HlavniOkno.fxml).
     */
    private void showHlavniOkno() {
        try {
            // Načte fxml layout
            FXMLLoader loader = new FXMLLoader();
            // Absolute path, resolved from the classpath root.
            loader.setLocation(MainApp.class.getResource("/fxml/HlavniOkno.fxml"));
            // The root element of the FXML must be an AnchorPane, or the assignment throws.
            AnchorPane mainLayout = loader.load();
            // Zobrazí scénu obsahující kořenový layout.
            Scene scene = new Scene(mainLayout);
            primaryStage.setScene(scene);
            primaryStage.show();
            
            // Propojení s kontrollerem
            HlavniOknoController controller = loader.getController();
            // Without this link the controller's main is null and choosing an interface fails.
            controller.setMainApp(this);

        } catch (IOException ex) {
            Alerts.dialogChyba("IOException", "");
        }
    }
    
    /**
     * Načte okno pro nastavení filtru.
     * @param device - rozhraní, kterého se zachycení týká 
     */
    void showNastavFiltr(PcapNetworkInterface device)
    {
        //// Obdobně jako v showHlavniOkno.
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("/fxml/NastavFiltr.fxml"));
            AnchorPane page = loader.load();
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Nastavení filtru");
            // Modality and owner must be set before the stage is shown. WINDOW_MODAL blocks only
            // the main window while the filter dialog is open.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            
            NastavFiltrController controller = loader.getController();
            // The device must be set before the dialog is shown, because the capture handler reads
            // it. showAndWait returns only after the dialog closes.
            controller.setDevice(device);
            dialogStage.showAndWait();
            
        } catch (IOException ex) {
            Alerts.dialogChyba("IOException", "");
        }
    }

    public static void main(String[] args) {
        // launch creates the application and calls start on the JavaFX thread.
        launch(args);
    }
}
