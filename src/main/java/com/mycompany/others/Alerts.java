package com.mycompany.others;

import javafx.scene.control.Alert;

/**
 * Dialogová okna s hlášeními pro uživatele.
 */
public class Alerts {

    /**
     * Zobrazí chybové hlášení a počká, dokud jej uživatel nezavře.
     * @param nadpis - záhlaví dialogu
     * @param zprava - popis chyby
     */
    public static void dialogChyba(String nadpis, String zprava) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Chyba");
        alert.setHeaderText(nadpis);
        alert.setContentText(zprava);
        alert.showAndWait();
    }
}
