/*
 * Drives the filter form from NastavFiltr.fxml on the loopback device lo. Invalid entries must
 * raise an error dialog and start no capture. Every protocol offered by the form must yield a
 * filter expression that libpcap compiles. A valid UDP filter must list exactly the requested
 * number of matching packets. Fields are changed only inside naFx, and the form's button is fired
 * through naPozadi because its handler may block in a dialog.
 */
package com.mycompany.generatorcapture;

import static com.mycompany.generatorcapture.FxPomocnik.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mycompany.others.VyrazProFiltr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

class NastavFiltrControllerTest {
    private PcapNetworkInterface lo;
    private Parent formular;

    @BeforeEach
    void nactiFormular() throws Exception {
        spustFx();
        lo = Pcaps.getDevByName("lo");
        FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("/fxml/NastavFiltr.fxml"));
        // Loading runs on the JavaFX thread because it creates controls; the controller exists
        // only after load, so setDevice must follow it.
        formular = naFx(loader::load);
        ((NastavFiltrController) loader.getController()).setDevice(lo);
    }

    @AfterEach
    void zavri() throws Exception {
        zavriOkna();
    }

    private void vypln(String fxId, String text) {
        ((TextField) formular.lookup("#" + fxId)).setText(text);
    }

    /**
     * Fires the first button in the form without waiting, so an error dialog it opens can be
     * closed from the test thread.
     */
    private FutureTask<Void> hotovo() {
        return naPozadi(((Button) formular.lookup(".button"))::fire);
    }

    /**
     * Stiskne Hotovo, zavře hlášení o chybě a ověří, že se nezačalo zachytávat.
     * @return záhlaví a text hlášení
     */
    private String[] hotovoSChybou() throws Exception {
        FutureTask<Void> obsluha = hotovo();
        DialogPane chyba = (DialogPane) cekejNaOkno("Chyba").getScene().getRoot();
        String[] hlaseni = {chyba.getHeaderText(), chyba.getContentText()};
        naFx(() -> {
            ((Button) chyba.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        obsluha.get(10, TimeUnit.SECONDS);
        assertFalse(najdiOkno("Zachycené pakety").isPresent());
        return hlaseni;
    }

    @Test
    @SuppressWarnings("unchecked")
    void spatneVyplnenyFormularHlasiChybuANezachytava() throws Exception {
        String[][] pripady = {
            {"pocetPaketuTextField", "", "Nebyl vyplněn počet paketů!"},
            {"pocetPaketuTextField", "x", "Počet paketů zadejte jako číslo."},
            {"zdrojIPv6TextField1", "db8", "Zdrojová IPv6 adresa je ve špatném formátu!"},
            {"cilMACTextField1", "a", "Cílová MAC adresa je ve špatném formátu!"},
            {"cilovyPortTextField", "x", "Cílový port musí být celé číslo v rozsahu 0 až 65535!"},
            {"zdrojAdTextField1", "10", "Zdrojová IPv4 adresa se musí skládat z celých čísel!"},
            {"cilAdTextField1", "256", "Cílová IPv4 adresa se musí skládat z celých čísel v rozsahu 0 az 255!"},
        };
        for (String[] pripad : pripady) {
            naFx(() -> {
                // Setting the count to 1 first leaves only the row's field invalid; in the first
                // two rows that field is the count itself.
                vypln("pocetPaketuTextField", "1");
                vypln(pripad[0], pripad[1]);
                return null;
            });
            assertEquals(pripad[2], hotovoSChybou()[1]);
            naFx(() -> {
                // Clearing it again makes the next row start from a form with only the count
                // filled in.
                vypln(pripad[0], "");
                return null;
            });
        }

        // Filtr, který libpcap nepřeloží, nesmí vést k zachytávání bez filtru
        naFx(() -> {
            vypln("pocetPaketuTextField", "1");
            // This gives icmp and dst port 80; the test expects libpcap to reject it and the error
            // header to read PcapNativeException.
            vypln("cilovyPortTextField", "80");
            ((ComboBox<String>) formular.lookup("#protokolComboBox")).getSelectionModel().select("ICMP");
            return null;
        });
        assertEquals("PcapNativeException", hotovoSChybou()[0]);
    }

    @Test
    void vyrazProFiltrSeSkladaZVyplnenychCastiAPrelozi() throws Exception {
        VyrazProFiltr vyraz = new VyrazProFiltr();
        vyraz.setProtokol("Libovolný");
        vyraz.setPortZdroj("");
        vyraz.setPortCil("");
        // Libovolný has no table entry and empty values give empty conditions, so nothing is
        // joined.
        assertEquals("", vyraz.toString());

        vyraz.setProtokol("TCP(IPv6)");
        vyraz.setMACzdroj("aa:bb:cc:dd:ee:ff");
        vyraz.setMACcil("00:00:00:00:00:01");
        vyraz.setIPv6zdroj("2001:0db8:0000:0000:0000:0000:0000:0001");
        vyraz.setIPv6cil("0000:0000:0000:0000:0000:0000:0000:0001");
        vyraz.setPortZdroj("1000");
        vyraz.setPortCil("2000");
        // Conditions follow the field order used in toString, not the order of the setter calls;
        // the empty IPv4 fields are skipped.
        assertEquals("ip6 and tcp and ether src aa:bb:cc:dd:ee:ff and ether dst 00:00:00:00:00:01"
                + " and src host 2001:0db8:0000:0000:0000:0000:0000:0001"
                + " and dst host 0000:0000:0000:0000:0000:0000:0000:0001"
                + " and src port 1000 and dst port 2000", vyraz.toString());

        // Každý protokol z nabídky formuláře dá výraz, který libpcap přeloží
        List<?> protokoly = ((ComboBox<?>) formular.lookup("#protokolComboBox")).getItems();
        // setFilter throws if libpcap cannot compile an expression, which fails the test.
        PcapHandle handle = lo.openLive(65536, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, 10);
        try {
            handle.setFilter(vyraz.toString(), BpfProgram.BpfCompileMode.OPTIMIZE);
            // The first menu item is skipped; each other item must map to a non-empty expression.
            for (Object protokol : protokoly.subList(1, protokoly.size())) {
                VyrazProFiltr jenProtokol = new VyrazProFiltr();
                jenProtokol.setProtokol(protokol.toString());
                assertNotEquals("", jenProtokol.toString(), protokol.toString());
                handle.setFilter(jenProtokol.toString(), BpfProgram.BpfCompileMode.OPTIMIZE);
            }
        } finally {
            handle.close();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void zachytiPocetPaketuProslychFiltrem() throws Exception {
        int port = 47001;
        naFx(() -> {
            vypln("pocetPaketuTextField", "2");
            vypln("cilovyPortTextField", String.valueOf(port));
            ((ComboBox<String>) formular.lookup("#protokolComboBox")).getSelectionModel().select("UDP(IPv4)");
            return null;
        });
        // Obsluha tlačítka nečeká na pakety, okna dál reagují
        hotovo().get(10, TimeUnit.SECONDS);
        ListView<String> pakety = (ListView<String>) cekejNaOkno("Zachycené pakety").getScene().getRoot();
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress localhost = InetAddress.getByName("127.0.0.1");
            // Each round sends a datagram to port+1, which the filter must drop, and one to port.
            // Rounds repeat every 100 ms, at most 100 times or about 10 seconds, until two packets
            // are listed, since packets sent before capture starts may be missed.
            for (int i = 0; i < 100 && naFx(pakety.getItems()::size) < 2; i++) {
                socket.send(new DatagramPacket(new byte[4], 4, localhost, port + 1));
                socket.send(new DatagramPacket(new byte[4], 4, localhost, port));
                Thread.sleep(100);
            }
            // A further matching datagram after two were listed checks that capture stops at the
            // requested count; the 500 ms pause gives it time to appear if it were captured.
            socket.send(new DatagramPacket(new byte[4], 4, localhost, port));
            Thread.sleep(500);
        }
        assertEquals(2, (int) naFx(pakety.getItems()::size));
        for (String paket : pakety.getItems()) {
            // Matching on the destination port shows the datagrams sent to port+1 were filtered
            // out.
            assertTrue(paket.contains("Destination port: " + port + " "), paket);
        }
    }
}
