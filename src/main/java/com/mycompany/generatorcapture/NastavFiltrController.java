/*
 * Turns the filter form into a packet capture: the form is checked, the chosen network interface
 * is opened, a BPF expression built by VyrazProFiltr is compiled onto it, and a packet overview
 * window is opened. MainApp must call setDevice before the window is shown, because
 * handleHotovoButtonAction reads the stored device. initialize fills the protocol list when the
 * FXML loads. areFieldsValid runs before createFilter, and createFilter relies on it: it tests
 * only the first field of each address group. Packets are read on a daemon thread, and each one is
 * passed to PrehledPaketuController through Platform.runLater.
 */
package com.mycompany.generatorcapture;

import com.mycompany.others.Alerts;
import com.mycompany.others.VyrazProFiltr;

import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.packet.Packet;

public class NastavFiltrController implements Initializable {
    // Vstupní promněné
    private PcapNetworkInterface device;
    
    // Grafické prvky
    @FXML private ComboBox protokolComboBox;
    /**
     * The packet count read by areFieldsValid and again when capture starts; it is used as the
     * loop count for the capture.
     */
    @FXML private TextField pocetPaketuTextField;    
    /**
     * The flow panes hold the address fields, and validation walks their children rather than the
     * named fields, so every TextField placed in a pane is checked, including any that are not
     * listed here.
     */
    @FXML private FlowPane zdrojIPv6FlowPane;
    @FXML private FlowPane cilIPv6FlowPane;
    @FXML private FlowPane zdrojMACFlowPane;
    @FXML private FlowPane cilMACFlowPane;
    @FXML private FlowPane zdrojIPv4FlowPane;
    @FXML private FlowPane cilIPv4FlowPane;
    /**
     * Six fields of a MAC address, one octet each; createFilter joins them with colons.
     */
    @FXML private TextField zdrojMACTextField1;
    @FXML private TextField zdrojMACTextField2;
    @FXML private TextField zdrojMACTextField3;
    @FXML private TextField zdrojMACTextField4;
    @FXML private TextField zdrojMACTextField5;
    @FXML private TextField zdrojMACTextField6;
    @FXML private TextField cilMACTextField1;
    @FXML private TextField cilMACTextField2;
    @FXML private TextField cilMACTextField3;
    @FXML private TextField cilMACTextField4;
    @FXML private TextField cilMACTextField5;
    @FXML private TextField cilMACTextField6;
    /**
     * Four IPv4 octets; createFilter joins them with dots.
     */
    @FXML private TextField zdrojAdTextField1;
    @FXML private TextField zdrojAdTextField2;
    @FXML private TextField zdrojAdTextField3;
    @FXML private TextField zdrojAdTextField4;
    @FXML private TextField cilAdTextField1;
    @FXML private TextField cilAdTextField2;
    @FXML private TextField cilAdTextField3;
    @FXML private TextField cilAdTextField4;
    /**
     * Eight IPv6 groups, joined with colons in createFilter without any shortening.
     */
    @FXML private TextField zdrojIPv6TextField1;
    @FXML private TextField zdrojIPv6TextField2;
    @FXML private TextField zdrojIPv6TextField3;
    @FXML private TextField zdrojIPv6TextField4;
    @FXML private TextField zdrojIPv6TextField5;
    @FXML private TextField zdrojIPv6TextField6;
    @FXML private TextField zdrojIPv6TextField7;
    @FXML private TextField zdrojIPv6TextField8;
    @FXML private TextField cilIPv6TextField1;
    @FXML private TextField cilIPv6TextField2;
    @FXML private TextField cilIPv6TextField3;
    @FXML private TextField cilIPv6TextField4;
    @FXML private TextField cilIPv6TextField5;
    @FXML private TextField cilIPv6TextField6;
    @FXML private TextField cilIPv6TextField7;
    @FXML private TextField cilIPv6TextField8;
    /**
     * Ports are optional; an empty field passes validation and its empty text is still handed to
     * VyrazProFiltr.
     */
    @FXML private TextField zdrojovyPortTextField;
    @FXML private TextField cilovyPortTextField;
    
    /**
     * Stores the interface picked in the main window; it is needed before the Hotovo button is
     * pressed, since openLive is called on it.
     */
    public void setDevice(PcapNetworkInterface device)
    {
        this.device = device;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These labels reach VyrazProFiltr unchanged through toString() in createFilter, so
        // renaming an entry changes what setProtokol receives.
        protokolComboBox.getItems().addAll(
                "Libovolný",
                "GOOSE",
                "MQTT",
                "IPv4",
                "IPv6",
                "UDP(IPv4)",
                "UDP(IPv6)",
                "TCP(IPv4)",
                "TCP(IPv6)",
                "ICMP",
                "ICMPv6"
        );
        // Selecting the first entry means createFilter always finds a selected item, so the
        // toString() call there has a value to work on.
        protokolComboBox.getSelectionModel().select(0);
    } 
    
    /**
     * Runs the whole capture: validate, open the interface, set the filter, show the overview
     * window, then start the reader thread. Any early failure shows an alert and leaves the form
     * open.
     */
    @FXML
    public void handleHotovoButtonAction(ActionEvent event) 
    {
        if (!areFieldsValid()) return;
                
        // Otevře rozhraní, ze kterého se budou zachytávat pakety
        PcapHandle handle;
        try {
            // Captures up to 65536 bytes per packet, in promiscuous mode so that frames addressed
            // to other hosts are seen too, with a 10 ms read timeout.
            handle = device.openLive(65536, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, 10);
        } catch (PcapNativeException ex) {
            Alerts.dialogChyba("Chyba rozhraní", "Program pravděpodobně nebyl spuštěn s právy správce");
            return;
        }
        
        // Sestaví BPF filtr z dat zadaných ve formuláři
        String filter = createFilter();
        // An empty expression skips setFilter, so every packet is captured. If compilation fails,
        // an alert is shown and the handle is closed without capturing.
        if (!filter.equals("")) try {
            // OPTIMIZE asks libpcap to optimise the compiled BPF program; a syntax error in the
            // generated expression surfaces here as PcapNativeException.
            handle.setFilter(filter, BpfProgram.BpfCompileMode.OPTIMIZE);
        } catch (PcapNativeException ex) {
            Alerts.dialogChyba("PcapNativeException", "");
            // The handle is closed on each failure path so the native capture is released before
            // returning.
            handle.close();
            return;
        } catch (NotOpenException ex) {
            Alerts.dialogChyba("Rozhraní není otevřeno", "");
            handle.close();
            return;
        }
        
        // Otevře okno pro zobrazení zachycených paketů (PrehledPaketu.fxml)
        FXMLLoader fxmlLoader = new FXMLLoader();
        // The overview window is a separate, non-modal stage, so the filter form stays usable and
        // another capture can be started from it.
        fxmlLoader.setLocation(getClass().getResource("/fxml/PrehledPaketu.fxml"));
        try {
            Scene scene = new Scene(fxmlLoader.load());
            Stage stage = new Stage();
            stage.setTitle("Zachycené pakety");
            stage.setScene(scene);
            stage.show();
        } catch (IOException ex) {
            Alerts.dialogChyba("IOException", "");
        }
        
        // Spustí zachytávání paketů
        PrehledPaketuController controller = fxmlLoader.getController();
        // The counter and the printed total are for console output only. The count text was
        // already checked by areFieldsValid, so parseInt does not throw here. It is read once here,
        // because the form can be edited while the capture runs.
        int pocetPaketu = Integer.parseInt(pocetPaketuTextField.getText());
        // The anonymous listener keeps its own counter; it is called only from the capture thread,
        // so the counter needs no synchronisation.
        PacketListener listener = new PacketListener() {
            int capturedPackets = 0;
            @Override public void gotPacket(Packet packet) {  
                // Časové razítko platí jen během gotPacket, okno se mění na vlákně JavaFX
                Timestamp timestamp = handle.getTimestamp();
                // addPacket changes the overview window, so it is queued to the JavaFX thread
                // together with the timestamp captured above.
                Platform.runLater(() -> controller.addPacket(packet, timestamp));
                System.out.println(timestamp + ": Zachyceno " + 
                        ++capturedPackets + " z " + 
                        pocetPaketu + " paketů");
            }
        };
        // Zachytává ve vlastním vlákně, aby okna během čekání na pakety reagovala. Vlákno je
        // démon, takže zachytávání bez omezení počtu neudrží program po zavření oken.
        Thread vlakno = new Thread(() -> {
            try {
                // Blocks until the given number of packets has passed the filter. For example, 10
                // returns after ten packets; in libpcap a count of 0 or below means no limit, and
                // areFieldsValid lets negative numbers through.
                handle.loop(pocetPaketu, listener);
            } catch (InterruptedException e) {
                // The alerts are posted with runLater because dialogs may only be shown on the
                // JavaFX thread, not on this capture thread.
                Platform.runLater(() -> Alerts.dialogChyba("InterruptedException", ""));
            } catch (PcapNativeException ex) {
                Platform.runLater(() -> Alerts.dialogChyba("PcapNativeException", ""));
            } catch (NotOpenException ex) {
                Platform.runLater(() -> Alerts.dialogChyba("Rozhraní není otevřeno", ""));
            }
            // Reached both after a normal end of the loop and after a caught exception, so the
            // handle is closed on the same thread that used it.
            handle.close();
        });
        vlakno.setDaemon(true);
        vlakno.start();
    }
    
    /**
     * Zkontroluje a validuje data zadaná ve formuláři
     * @return true / false podle validity
     */
    private boolean areFieldsValid()
    {        
        // Počet paketů
        if (pocetPaketuTextField.getText().equals("")) {
            Alerts.dialogChyba("Nevyplněné pole", 
                    "Nebyl vyplněn počet paketů!");
            return false;
        }
        // Only the format is checked, so "-5" or "+5" is accepted, while a value beyond the int
        // range, such as 99999999999, is rejected with NumberFormatException.
        try {
            Integer.parseInt(pocetPaketuTextField.getText());
        } catch (NumberFormatException ex) {
            Alerts.dialogChyba("Špatně vyplněné pole", 
                    "Počet paketů zadejte jako číslo.");
            return false;
        }
        
        // Zdrojová IPv6 adresa
        if (!zdrojIPv6TextField1.getText().equals("") ||
            !zdrojIPv6TextField2.getText().equals("") ||
            !zdrojIPv6TextField3.getText().equals("") ||
            !zdrojIPv6TextField4.getText().equals("") ||
            !zdrojIPv6TextField5.getText().equals("") ||
            !zdrojIPv6TextField6.getText().equals("") ||
            !zdrojIPv6TextField7.getText().equals("") ||
            !zdrojIPv6TextField8.getText().equals("")) 
        {
            // The address is optional: if all eight groups are empty, nothing is checked. Once any
            // group has text, every field must hold exactly four hex digits. For example, "fe80"
            // passes, while "80" or an empty neighbour fails, so shortened groups and "::" cannot
            // be entered.
            for (Node node : zdrojIPv6FlowPane.getChildren()) {
                if (node instanceof TextField) {
                    String str = ((TextField)node).getText();
                    if (str.length() == 4 && str.matches("[0-9a-fA-F]+")) {
                        continue;
                    }
                    Alerts.dialogChyba("Špatně vyplněné pole", 
                        "Zdrojová IPv6 adresa je ve špatném formátu!");
                    return false;    
                }
            }
        }
     
        // Cílová IPv6 adresa
        if (!cilIPv6TextField1.getText().equals("") ||
            !cilIPv6TextField2.getText().equals("") ||
            !cilIPv6TextField3.getText().equals("") ||
            !cilIPv6TextField4.getText().equals("") ||
            !cilIPv6TextField5.getText().equals("") ||
            !cilIPv6TextField6.getText().equals("") ||
            !cilIPv6TextField7.getText().equals("") ||
            !cilIPv6TextField8.getText().equals("")) 
        {
            for (Node node : cilIPv6FlowPane.getChildren()) {
                if (node instanceof TextField) {
                    String str = ((TextField)node).getText();
                    if (str.length() == 4 && str.matches("[0-9a-fA-F]+")) {
                        continue;
                    }
                    Alerts.dialogChyba("Špatně vyplněné pole", 
                        "Cílová IPv6 adresa je ve špatném formátu!");
                    return false;    
                }
            }
        }
     
        // Zdrojová MAC adresa
        if (!zdrojMACTextField1.getText().equals("") ||
            !zdrojMACTextField2.getText().equals("") ||
            !zdrojMACTextField3.getText().equals("") ||
            !zdrojMACTextField4.getText().equals("") ||
            !zdrojMACTextField5.getText().equals("") ||
            !zdrojMACTextField6.getText().equals("")) 
        {
            // The same rule as for IPv6, but with two hex digits per field. For example, "0a"
            // passes, while "a" or "0g" fails.
            for (Node node : zdrojMACFlowPane.getChildren()) {
                if (node instanceof TextField) {
                    String str = ((TextField)node).getText();
                    if (str.length() == 2 && str.matches("[0-9a-fA-F]+")) {
                        continue;
                    }
                    Alerts.dialogChyba("Špatně vyplněné pole", 
                        "Zdrojová MAC adresa je ve špatném formátu!");
                    return false;    
                }
            }
        }
     
        // Cílová MAC adresa
        if (!cilMACTextField1.getText().equals("") ||
            !cilMACTextField2.getText().equals("") ||
            !cilMACTextField3.getText().equals("") ||
            !cilMACTextField4.getText().equals("") ||
            !cilMACTextField5.getText().equals("") ||
            !cilMACTextField6.getText().equals("")) 
        {
            for (Node node : cilMACFlowPane.getChildren()) {
                if (node instanceof TextField) {
                    String str = ((TextField)node).getText();
                    if (str.length() == 2 && str.matches("[0-9a-fA-F]+")) {
                        continue;
                    }
                    Alerts.dialogChyba("Špatně vyplněné pole", 
                        "Cílová MAC adresa je ve špatném formátu!");
                    return false;    
                }
            }
        }
       
        // Zdrojový port
        if (!zdrojovyPortTextField.getText().equals("")) 
        {
            // Throwing NumberFormatException for an out-of-range value sends it to the same catch
            // as a parse failure. For example, both "abc" and "70000" produce one alert, while "0"
            // and "65535" pass.
            try {
                int port = Integer.parseInt(zdrojovyPortTextField.getText());
                if (port < 0 || port > 65535) throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                Alerts.dialogChyba("Špatně vyplněné pole", 
                        "Zdrojový port musí být celé číslo v rozsahu 0 až 65535!");
                return false;
            }
        }
        
        // Cílový port
        if (!cilovyPortTextField.getText().equals("")) 
        {
            try {
                int port = Integer.parseInt(cilovyPortTextField.getText());
                if (port < 0 || port > 65535) throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                Alerts.dialogChyba("Špatně vyplněné pole", 
                        "Cílový port musí být celé číslo v rozsahu 0 až 65535!");
                return false;
            }
        }
       
        // Zdrojová IPv4 adresa  
        if (!zdrojAdTextField1.getText().equals("") ||
            !zdrojAdTextField2.getText().equals("") ||
            !zdrojAdTextField3.getText().equals("") ||
            !zdrojAdTextField4.getText().equals("")) 
        {
            String str;
            int cislo;
            // Each octet is parsed separately. An empty field makes parseInt throw and gives the
            // "whole numbers" alert, while "256" parses but gives the range alert. Since partly
            // filled addresses fail here, createFilter can test only the first field.
            for (Node node : zdrojIPv4FlowPane.getChildren()) {
                if (node instanceof TextField) {
                    str = ((TextField)node).getText();
                    cislo = -1;
                    try {
                        cislo = Integer.parseInt(str);
                    } catch (Exception ex) {
                        Alerts.dialogChyba("Špatně vyplněné pole", 
                                "Zdrojová IPv4 adresa se musí skládat"
                                + " z celých čísel!");
                        return false;
                    }
                    if (cislo < 0 || cislo > 255) {
                        Alerts.dialogChyba("Špatně vyplněné pole", 
                                "Zdrojová IPv4 adresa se musí skládat"
                                + " z celých čísel v rozsahu 0 az 255!");
                        return false;                    
                    }
                }
            }
        }

        // Cílová IPv4 adresa  
        if (!cilAdTextField1.getText().equals("") ||
            !cilAdTextField2.getText().equals("") ||
            !cilAdTextField3.getText().equals("") ||
            !cilAdTextField4.getText().equals("")) 
        {
            String str;
            int cislo;
            // The destination IPv4 address follows the same two-step check, first parsing and then
            // the 0 to 255 range, applied to every TextField in its own pane.
            for (Node node : cilIPv4FlowPane.getChildren()) {
                if (node instanceof TextField) {
                    str = ((TextField)node).getText();
                    cislo = -1;
                    try {
                        cislo = Integer.parseInt(str);
                    } catch (Exception ex) {
                        Alerts.dialogChyba("Špatně vyplněné pole", 
                                "Cílová IPv4 adresa se musí skládat"
                                + " z celých čísel!");
                        return false;
                    }
                    if (cislo < 0 || cislo > 255) {
                        Alerts.dialogChyba("Špatně vyplněné pole", 
                                "Cílová IPv4 adresa se musí skládat"
                                + " z celých čísel v rozsahu 0 az 255!");
                        return false;                    
                    }
                }
            }
        }
        // Reached only when the count parses and every address group is either fully empty or
        // fully well formed, and every given port is in range.
        return true;
    }
    
    /**
     * Sestaví BPF filtr z dat vložených ve formuláři.
     * @return filtr
     */
    private String createFilter()
    {
        // VyrazProFiltr collects the parts and produces the expression through toString; an empty
        // result makes handleHotovoButtonAction skip setFilter.
        VyrazProFiltr vyraz = new VyrazProFiltr();
        // The combo box is declared without a type parameter, so the selected item is an Object
        // and is turned into its label with toString().
        vyraz.setProtokol(protokolComboBox.getSelectionModel().getSelectedItem().toString());
        vyraz.setPortCil(cilovyPortTextField.getText());
        vyraz.setPortZdroj(zdrojovyPortTextField.getText());
        if (!zdrojAdTextField1.getText().equals("")) vyraz.setIPv4zdroj(zdrojAdTextField1.getText() + "." + zdrojAdTextField2.getText() + "." + zdrojAdTextField3.getText() + "." + zdrojAdTextField4.getText());
        if (!cilAdTextField1.getText().equals("")) vyraz.setIPv4cil(cilAdTextField1.getText() + "." + cilAdTextField2.getText() + "." + cilAdTextField3.getText() + "." + cilAdTextField4.getText());
        // IPv6 groups are joined in full, for example "fe80:0000:0000:0000:0000:0000:0000:0001",
        // because validation requires all eight groups of four digits.
        if (!zdrojIPv6TextField1.getText().equals("")) vyraz.setIPv6zdroj(zdrojIPv6TextField1.getText() + ":" + zdrojIPv6TextField2.getText() + ":" + zdrojIPv6TextField3.getText() + ":" + zdrojIPv6TextField4.getText() + ":" + zdrojIPv6TextField5.getText() + ":" + zdrojIPv6TextField6.getText() + ":" + zdrojIPv6TextField7.getText() + ":" + zdrojIPv6TextField8.getText());
        if (!cilIPv6TextField1.getText().equals("")) vyraz.setIPv6cil(cilIPv6TextField1.getText() + ":" + cilIPv6TextField2.getText() + ":" + cilIPv6TextField3.getText() + ":" + cilIPv6TextField4.getText() + ":" + cilIPv6TextField5.getText() + ":" + cilIPv6TextField6.getText() + ":" + cilIPv6TextField7.getText() + ":" + cilIPv6TextField8.getText());
        // MAC octets are joined with colons, for example "00:1a:2b:3c:4d:5e".
        if (!zdrojMACTextField1.getText().equals("")) vyraz.setMACzdroj(zdrojMACTextField1.getText() + ":" + zdrojMACTextField2.getText() + ":" + zdrojMACTextField3.getText() + ":" + zdrojMACTextField4.getText() + ":" + zdrojMACTextField5.getText() + ":" + zdrojMACTextField6.getText());
        if (!cilMACTextField1.getText().equals("")) vyraz.setMACcil(cilMACTextField1.getText() + ":" + cilMACTextField2.getText() + ":" + cilMACTextField3.getText() + ":" + cilMACTextField4.getText() + ":" + cilMACTextField5.getText() + ":" + cilMACTextField6.getText());
        
        // The returned string goes straight to handle.setFilter, so any text VyrazProFiltr
        // produces must be valid BPF syntax, or the capture stops with an alert.
        return vyraz.toString();
    }
}
