package com.altania.e1.Impressora.Impressoras;

import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLNFCE;

/**
 * Impressão de documentos fiscais (extrato SAT, cancelamento SAT e DANFE NFC-e) e informações do
 * dispositivo, implementadas por ImplementacaoAndroid.
 */
public interface InterfaceAndroid {
    int IImprimeXMLSAT(String StringXMLVenda, int param);

    int IImprimeXMLCancelamentoSAT(String xmlCanc, String assQRCode, int param);

    int EnviaDadosNFCeImpressao(ImplementacaoOBJXMLNFCE objNfce, int indexcsc, String csc, int tipoEmissao, int param);

    int EnviaDadosNFCeImpressaoM10(ImplementacaoOBJXMLNFCE objNfce, int indexcsc, String csc, int tipoEmissao, int param);

    String GetNumeroSerie();

    String GetClasseDispositivo();

    String GetModeloDispositivo();

    String GetVersaoFirmware();

    String GetDeviceInfo(int id);
}
