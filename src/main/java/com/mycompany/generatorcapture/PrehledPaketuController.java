package com.mycompany.generatorcapture;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;

import org.pcap4j.packet.Packet;

/**
 * Controller of the window with the captured packets.
 */
public class PrehledPaketuController implements Initializable {
    @FXML private ListView<String> paketyListView;

    /**
     * Přidá zachycený paket na konec seznamu.
     * @param packet - zachycený paket
     * @param timestamp - čas zachycení
     */
    public void addPacket(Packet packet, Timestamp timestamp) {
        paketyListView.getItems().add(timestamp + "\n" + packet);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
}
