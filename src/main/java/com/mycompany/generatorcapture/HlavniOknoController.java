package com.mycompany.generatorcapture;

import com.mycompany.others.Alerts;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceDialog;

import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

/**
 * Controller of the main window. setMainApp must be called before the button handler runs, because
 * the handler opens the filter window through main.
 */
public class HlavniOknoController implements Initializable {
    private MainApp main;

    /**
     * Obsluha tlačítka pro načtení síťových rozhraní a výběr rozhraní. <br>
     * Vypíše síťová rozhraní a nabídne jejich výběr.
     * @param event - událost.
     */
    @FXML
    public void handleSpustitButtonAction(ActionEvent event) throws IOException, ClassNotFoundException  
    {
        // Přečte seznam rozhraní (zařízení)
        List<PcapNetworkInterface> allDevs = null;
        try {
            allDevs = Pcaps.findAllDevs();
        } catch (PcapNativeException ex) {
            Alerts.dialogChyba("Nelze přečíst seznam rozhraní", "Program pravděpodobně nebyl spuštěn s právy správce");
            return;
        }      
     
        // Vypíše síťová rozhraní, ze kterých se dá chytat
        List<String> choices = new ArrayList<>();
        int i = 0;
        for (PcapNetworkInterface device : allDevs) {
            // Post-increment numbers the entries from "#0", so the prefix of each entry equals its
            // index in allDevs.
            choices.add("#" + i++ + device.getAddresses() + "\n");
        }
        // No interfaces found gets the same message as a native failure, since both usually mean
        // missing administrator rights.
        if (choices.isEmpty()) {
            Alerts.dialogChyba("Nelze přečíst seznam rozhraní", "Program pravděpodobně nebyl spuštěn s právy správce");
            return;
        }
        
        // Vytvoří dialog pro výběr rozhraní
        ChoiceDialog<String> dialog = new ChoiceDialog<>(choices.get(0), choices);
        dialog.setTitle("Byla nalezena síťová rozhraní");
        dialog.setHeaderText("Vyberte rozhraní, které chcete použít pro přijímání paketů");

        // Vrátí vybraný výsledek
        Optional<String> result = dialog.showAndWait();
        // A cancelled or closed dialog opens no filter window.
        if (!result.isPresent()) return;
        
        // Položky jsou jednoznačné díky předponě "#index", pořadí odpovídá allDevs
        int volba = choices.indexOf(result.get());
        // Uloží si vybrané rozhraní
        PcapNetworkInterface device = allDevs.get(volba);
        
        // Otevře okno pro nastavení filtru
        main.showNastavFiltr(device);
    }   
    
    public void setMainApp(MainApp mainApp) {
        this.main = mainApp;
    }
   
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }  
}
