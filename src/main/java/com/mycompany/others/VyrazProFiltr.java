package com.mycompany.others;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Výraz pro BPF filtr knihovny libpcap, sestavený z údajů formuláře.
 * Prázdná hodnota znamená, že se podle daného údaje nefiltruje.
 */
public class VyrazProFiltr {
    // Výrazy pro protokoly podle textů v nabídce formuláře ("Libovolný" žádný výraz nemá)
    private static final Map<String, String> PROTOKOLY = Map.of(
            "GOOSE", "ether proto 0x88b8",
            "MQTT", "tcp port 1883",
            "IPv4", "ip",
            "IPv6", "ip6",
            "UDP(IPv4)", "ip and udp",
            "UDP(IPv6)", "ip6 and udp",
            "TCP(IPv4)", "ip and tcp",
            "TCP(IPv6)", "ip6 and tcp",
            "ICMP", "icmp",
            "ICMPv6", "icmp6");

    private String protokol = "";
    private String MACzdroj = "";
    private String MACcil = "";
    private String IPv4zdroj = "";
    private String IPv4cil = "";
    private String IPv6zdroj = "";
    private String IPv6cil = "";
    private String portZdroj = "";
    private String portCil = "";

    public void setProtokol(String protokol) {
        this.protokol = PROTOKOLY.getOrDefault(protokol, "");
    }

    public void setMACzdroj(String adresa) {
        MACzdroj = podminka("ether src ", adresa);
    }

    public void setMACcil(String adresa) {
        MACcil = podminka("ether dst ", adresa);
    }

    public void setIPv4zdroj(String adresa) {
        IPv4zdroj = podminka("src host ", adresa);
    }

    public void setIPv4cil(String adresa) {
        IPv4cil = podminka("dst host ", adresa);
    }

    public void setIPv6zdroj(String adresa) {
        IPv6zdroj = podminka("src host ", adresa);
    }

    public void setIPv6cil(String adresa) {
        IPv6cil = podminka("dst host ", adresa);
    }

    public void setPortZdroj(String port) {
        portZdroj = podminka("src port ", port);
    }

    public void setPortCil(String port) {
        portCil = podminka("dst port ", port);
    }

    /**
     * Podmínka výrazu pro jeden údaj, pro prázdnou hodnotu prázdná.
     */
    private static String podminka(String predpona, String hodnota) {
        return hodnota.equals("") ? "" : predpona + hodnota;
    }

    /**
     * @return vyplněné podmínky spojené " and ", nebo "" pokud není vyplněno nic
     */
    @Override
    public String toString() {
        return Stream.of(protokol, MACzdroj, MACcil, IPv4zdroj, IPv4cil, IPv6zdroj, IPv6cil, portZdroj, portCil)
                .filter(podminka -> !podminka.equals(""))
                .collect(Collectors.joining(" and "));
    }
}
