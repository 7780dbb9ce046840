package com.mycompany.generatorcapture;

import static com.mycompany.generatorcapture.FxPomocnik.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.pcap4j.core.Pcaps;

class MainAppTest {

    @AfterEach
    void zavri() throws Exception {
        zavriOkna();
    }

    @Test
    @SuppressWarnings("unchecked")
    void hlavniOknoNabidneRozhraniAVybraneOtevreFiltr() throws Exception {
        spustFx();
        Stage hlavni = naFx(() -> {
            Stage stage = new Stage();
            new MainApp().start(stage);
            return stage;
        });
        // lookup returns the first node with the button style class, so the start button must come
        // first in the scene.
        Button spustit = (Button) hlavni.getScene().getRoot().lookup(".button");
        int pocetRozhrani = Pcaps.findAllDevs().size();

        // Zrušený výběr neotevře okno filtru
        FutureTask<Void> obsluha = naPozadi(spustit::fire);
        DialogPane vyber = (DialogPane) cekejNaOkno("Byla nalezena síťová rozhraní").getScene().getRoot();
        List<String> polozky = ((ComboBox<String>) vyber.lookup(".combo-box")).getItems();
        assertEquals(pocetRozhrani, polozky.size());
        for (int i = 0; i < polozky.size(); i++) {
            // Example: with three devices the items must start with #0[, #1[ and #2[.
            assertTrue(polozky.get(i).startsWith("#" + i + "["), polozky.get(i));
        }
        naFx(() -> {
            ((Button) vyber.lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
        obsluha.get(10, TimeUnit.SECONDS);
        assertFalse(najdiOkno("Nastavení filtru").isPresent());

        // Vybrané rozhraní lo otevře okno filtru
        obsluha = naPozadi(spustit::fire);
        DialogPane vyberLo = (DialogPane) cekejNaOkno("Byla nalezena síťová rozhraní").getScene().getRoot();
        naFx(() -> {
            ComboBox<String> rozhrani = (ComboBox<String>) vyberLo.lookup(".combo-box");
            rozhrani.getItems().stream().filter(p -> p.contains("/127.0.0.1 ")).findFirst()
                    .ifPresent(rozhrani.getSelectionModel()::select);
            ((Button) vyberLo.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        Stage filtr = cekejNaOkno("Nastavení filtru");
        naFx(() -> {
            filtr.close();
            return null;
        });
        // The handler is awaited only after the filter window is closed, so it can finish within
        // the 10 second limit.
        obsluha.get(10, TimeUnit.SECONDS);
    }
}
