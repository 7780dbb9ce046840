package com.mycompany.generatorcapture;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Pomocník testů: spustí JavaFX a z vlákna testu ovládá jeho okna.
 */
class FxPomocnik {

    static void spustFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException ex) {
            // JavaFX už běží z předchozího testu
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Provede akci na vlákně JavaFX a počká na její výsledek.
     */
    static <T> T naFx(Callable<T> akce) throws Exception {
        FutureTask<T> ukol = new FutureTask<>(akce);
        Platform.runLater(ukol);
        return ukol.get(30, TimeUnit.SECONDS);
    }

    /**
     * Spustí akci na vlákně JavaFX bez čekání, např. obsluhu, která otevře dialog.
     */
    static FutureTask<Void> naPozadi(Runnable akce) {
        FutureTask<Void> ukol = new FutureTask<>(akce, null);
        Platform.runLater(ukol);
        return ukol;
    }

    static Optional<Stage> najdiOkno(String titulek) throws Exception {
        return naFx(() -> Window.getWindows().stream()
                .filter(okno -> okno instanceof Stage && titulek.equals(((Stage) okno).getTitle()))
                .map(okno -> (Stage) okno).findFirst());
    }

    /**
     * Počká, až se otevře okno s daným titulkem.
     */
    static Stage cekejNaOkno(String titulek) throws Exception {
        for (int i = 0; i < 100; i++) {
            Optional<Stage> okno = najdiOkno(titulek);
            if (okno.isPresent()) return okno.get();
            Thread.sleep(100);
        }
        throw new AssertionError("Okno \"" + titulek + "\" se neotevřelo");
    }

    static void zavriOkna() throws Exception {
        naFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }
}
