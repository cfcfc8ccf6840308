package com.altania.e1.Impressora.XML;

/**
 * CF-e SAT de cancelamento (CFeCanc/infCFe). Traz a chave, a data e a hora do cupom cancelado e
 * os dados do próprio cancelamento; valores, datas e documentos saem crus para os QR Codes.
 */
public class ImplementacaoOBJXMLCANCELAMENTO extends ImplementacaoOBJXML {

    public ImplementacaoOBJXMLCANCELAMENTO(byte[] xml) {
        super(xml);
    }

    /**
     * Lê o XML. Retorna false se ele não for um CF-e.
     */
    public boolean ConstroiObj() {
        return construir("infCFe");
    }

    public String GetNCfe() {
        return texto(inf, "ide/nCFe");
    }

    public String GetCPF_CNPJ() {
        return docDest();
    }

    public String GetVCfe() {
        return texto(inf, "total/vCFe");
    }

    public String GetNumSerieSAT() {
        return texto(inf, "ide/nserieSAT");
    }

    /**
     * Data e hora do cupom cancelado ("yyyyMMddHHmmss"), que ficam direto em infCFe.
     */
    public String GetDtHrCupomACancelar() {
        return texto(inf, "dEmi") + texto(inf, "hEmi");
    }

    /**
     * Data e hora do cancelamento ("yyyyMMddHHmmss").
     */
    public String GetDtHrEmissao() {
        return texto(inf, "ide/dEmi") + texto(inf, "ide/hEmi");
    }

    public String GetChaveAcessoACancelar() {
        return chave("chCanc", "CFe");
    }

    public String GetChaveAcesso() {
        return chave("Id", "CFe");
    }

    public String GetAssQRCode() {
        return texto(inf, "ide/assinaturaQRCODE");
    }
}
