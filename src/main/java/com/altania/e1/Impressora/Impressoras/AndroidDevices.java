package com.altania.e1.Impressora.Impressoras;

/**
 * Classes dos aparelhos com impressora embarcada, pelo modelo que o aparelho informa.
 */
public final class AndroidDevices {

    private AndroidDevices() {
    }

    /**
     * @param model modelo bruto do aparelho (Build.MODEL ou o do fabricante); qualquer valor
     * @return "SmartPOS", "MiniPDV", "iMin" ou "M11", ou "" para um aparelho sem impressora
     * embarcada conhecida
     */
    public static String getClasse(String model) {
        if (model == null) return "";
        switch (model) {
            case "EP5855":
                return "SmartPOS";
            case "MiniPDV M8":
            case "MiniPDV M10":
                return "MiniPDV";
            case "MS1-11":
            case "I22T01":
            case "D4-504":
            case "D4-503":
            case "D1":
            case "rk3568_r":
            case "M2-203":
            case "M2-Pro":
                return "iMin";
            case "M11Pro":
            case "Handheld-POS":
                return "M11";
            default:
                return "";
        }
    }
}
