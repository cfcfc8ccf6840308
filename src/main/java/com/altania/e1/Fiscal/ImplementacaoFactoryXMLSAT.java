package com.altania.e1.Fiscal;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import br.com.altania.Sat;

import com.altania.e1.Impressora.Utilidades.RetornoPOS;
import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.altania.e1.Impressora.Utilidades.Utilidades.appendChild;
import static com.altania.e1.Impressora.Utilidades.Utilidades.arg1;
import static com.altania.e1.Impressora.Utilidades.Utilidades.doc2string;
import static com.altania.e1.Impressora.Utilidades.Utilidades.insertAfter;
import static com.altania.e1.Impressora.Utilidades.Utilidades.insertBefore;
import static com.altania.e1.Impressora.Utilidades.Utilidades.namedItem;
import static com.altania.e1.Impressora.Utilidades.Utilidades.newDocument;
import static com.altania.e1.Impressora.Utilidades.Utilidades.removeChild;
import static com.altania.e1.Impressora.Utilidades.Utilidades.replaceChild;

/**
 * Classe responsável pela implentação dos métodos de montagem do XML
 */
public class ImplementacaoFactoryXMLSAT implements InterfaceFactoryXMLSAT{

    //  Função - SalvarArquivo
    //  Essa função tem o papel de salvar o arquivo XML
    //  Entrada de dados:   dados = conteúdo do arquivo a ser salvo
    //                      path = local onde o arquivo será salvo
    //  Saída de dados:     true ou false
    private boolean SalvarArquivo(String dados, String path)
    {
        File f = new File(Environment.getExternalStorageDirectory(), path);

        try (FileWriter fw = new FileWriter(f);
             BufferedWriter bw = new BufferedWriter(fw))
        {
            bw.write(dados);
            bw.flush();
            bw.close();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //  Função - PISNT_PISSN
    //  Essa função tem o papel de adicionar informações de PISNT ou PISSN ao XML
    //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
    //                    nItem = identificador sequencial do item do cupom fiscal eletronico
    //                    CST = código de situação tributária do PIS
    //                    TAG = campo a ser incluso no caminho "imposto//Pis" para especificar se é PISNT "imposto//Pis//PISNT" ou PISSN "imposto//Pis//PISSN"
    private  int PISNT_PISSN(String path_file, int nItem, String CST, String TAG)
    {
        try {
            if (!validaNItem(nItem)) return -443;
            if (!validaCST(CST)) return -463;

            RetornoPOS e = new RetornoPOS();
            Document doc = CarregaArquivo(path_file, e);
            if (doc == null) return e.getValor();

            Element H01_det = CarregaDET(doc,(nItem-1));
            if (H01_det==null) return -443;

            if (namedItem(H01_det,  "imposto", false)==null)
            {
                InformaImposto(path_file, nItem, "");
                doc = CarregaArquivo(path_file, e);

                H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
            }
            Element M01_imposto     = (Element)namedItem(H01_det,    "imposto", false);
            Element Q01_PIS         = doc.createElement("PIS");             appendChild(M01_imposto,  Q01_PIS);
            Element Q04_Q05         = doc.createElement(TAG);               appendChild(Q01_PIS,      Q04_Q05);
            Element Q07_CST         = doc.createElement("CST");             appendChild(Q07_CST,      doc.createTextNode(CST));    appendChild(Q04_Q05,      Q07_CST);

            replaceChild(M01_imposto,  Q01_PIS,  namedItem(M01_imposto,    "PIS", false));
            replaceChild(H01_det,      OrdenarImposto(doc, M01_imposto), M01_imposto);

            String xml_content = doc2string(doc);

            if (SalvarArquivo(xml_content, path_file)) {
                return 0;
            }
            else {
                return  -391;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return  -9999;
        }
    }

    //  Função - CofinsNT_CofinsSN
    //  Essa função tem o papel de adicionar informações de COFINSNT ou COFINSSN ao XML
    //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
    //                    nItem = identificador sequencial do item do cupom fiscal eletronico
    //                    CST = código de situação tributária do COFINS
    //                    TAG = campo a ser incluso no caminho "imposto//Cofins" para especificar se é CofinsNT "imposto//Cofins//CofinsNT" ou CofinsSN "imposto//Cofins//CofinsSN"
    private  int CofinsNT_CofinsSN(String path_file, int nItem, String CST, String TAG)
    {
        try {
            if (!validaNItem(nItem)) return -443;
            if (!validaCST(CST)) return -463;

            RetornoPOS e = new RetornoPOS();
            Document doc = CarregaArquivo(path_file, e);
            if (doc == null) return e.getValor();

            Element H01_det = CarregaDET(doc,(nItem-1));
            if (H01_det==null) return -443;

            if (namedItem(H01_det,  "imposto", false)==null)
            {
                InformaImposto(path_file, nItem, "");
                doc = CarregaArquivo(path_file, e);

                H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
            }
            Element M01_imposto     = (Element)namedItem(H01_det,    "imposto", false);
            Element S01_COFINS      = doc.createElement("COFINS");          appendChild(M01_imposto,  S01_COFINS);
            Element S04_S05         = doc.createElement(TAG);               appendChild(S01_COFINS,   S04_S05);
            Element S07_CST         = doc.createElement("CST");             appendChild(S07_CST,      doc.createTextNode(CST));   appendChild(S04_S05,    S07_CST);

            replaceChild(M01_imposto,  S01_COFINS,  namedItem(M01_imposto,    "COFINS", false));
            replaceChild(H01_det,      OrdenarImposto(doc, M01_imposto), M01_imposto);

            String xml_content = doc2string(doc);

            if (SalvarArquivo(xml_content, path_file)) {
                return 0;
            }
            else {
                return  -391;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return  -9999;
        }
    }

    /**
     Essa função tem o papel de carregar o arquivo XML
     Entrada de dados: caminho do arquivo cfe a ser lido
     Saída de dados:   document do objeto XML
     */
    private Document CarregaArquivo (String caminho, RetornoPOS result)
    {
        File f = new File(Environment.getExternalStorageDirectory(), caminho);
        if (!f.exists())
        {
            result.setValor(-396);
            return null;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // Cria o DOM Parser...
            DocumentBuilder builder = factory.newDocumentBuilder();
            result.setValor(0);
            return builder.parse(f); // Parseia o arquivo passado
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.setValor(-9999);
            return null;
        }
    }

    /**
     Essa função tem o papel de carregar o detalhe do cupom fiscal eletrônico
     Entrada de dados: docuument XML, nItem do detalhe do cupom fiscal eletrônico
     Saída de dados:   folha DET do objeto XML
     */
    private Element CarregaDET(org.w3c.dom.Document doc, int nitem)
    {
        try
        {
            return (Element)((Element)doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item(nitem);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    //  Função - OrdenarImposto
    //  Essa função é responsavel por reorganizar os filhos do grupo imposto na ordem do leiaute
    //  Entrada de dados: o documento e o nó imposto
    //  Saída de dados: novo nó imposto com os filhos ordenados
    private Node OrdenarImposto(Document doc, Node M01_imposto)
    {

        Element _M01_imposto = doc.createElement("imposto");

        appendChild(_M01_imposto, namedItem(M01_imposto,"vItem12741", false ) );
        appendChild(_M01_imposto, namedItem(M01_imposto,"ICMS",       false ) );
        appendChild(_M01_imposto, namedItem(M01_imposto,"ISSQN",      false ) );
        appendChild(_M01_imposto, namedItem(M01_imposto,"PIS",        false ) );
        appendChild(_M01_imposto, namedItem(M01_imposto,"PISST",      false ) );
        appendChild(_M01_imposto, namedItem(M01_imposto,"COFINS",     false ) );
        appendChild(_M01_imposto, namedItem(M01_imposto,"COFINSST",   false ) );

        return _M01_imposto;
    }

    /**
     Essa função é responsavel por validar o cnpj
     Entrada de dados: cnpj
     Saída de dados: True ou False
     */
    private  boolean validaCNPJ(String cnpj){
        String regex = "^\\d{14}$"; //Regra: 14 numeros
        if(cnpj.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o cpf
     Entrada de dados: cpf
     Saída de dados: True ou False
     */
    private  boolean validaCPF(String cpf){
        String regex = "^\\d{0}$|^\\d{11}$";    //Regra 1: Não deve possuir caracteres
        //Regra 2: 11 numeros
        if(cpf.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o nome do cliente obrigatorio
     Entrada de dados: o nome do cliente
     Saída de dados: True ou False
     */
    private  boolean validaXNome(String xNome) {
        return xNome.length() >= 2 && xNome.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o numero caixa
     Entrada de dados: o numero caixa
     Saída de dados: True ou False
     */
    private  boolean validaNumeroCaixa(int numeroCaixa){
        return numeroCaixa >= 1 && numeroCaixa <= 999;
    }

    /**
     Essa função é responsavel por validar o assinatura ac
     Entrada de dados: o assinatura ac
     Saída de dados: True ou False
     */
    private  boolean validaSignAC(String signAC){
        if (signAC.isEmpty()){
            return false;
        }
        return signAC.length() <= 344;
    }

    /**
     Essa função é responsavel por validar o IE
     Entrada de dados: a versao e o IE
     Saída de dados: True ou False
     */
    private  boolean validaIE(String versaoDadosEnt, String IE) {
        if (IE.isEmpty()){
            return false;
        }
        if (versaoDadosEnt.isEmpty()){
            return false;
        }
        if (versaoDadosEnt.equals("0.07") && IE.length()>12){
            return false;
        }
        if (versaoDadosEnt.equals("0.08") && IE.length()>14){
            return false;
        }
        return true;
    }

    /**
     Essa função é responsavel por validar a versaoDados obrigatorio
     Entrada de dados: a versaoDados
     Saída de dados: True ou False
     */
    private  boolean validaVersaoDadosEnt(String dados){
        String regex = "^\\d{1,2}[.]{1}[0-9]{2}$";

        if(dados.matches(regex)){
            return true;

        }
        return false;
    }

    /**
     Essa função é responsavel por validar o IM
     Entrada de dados: o IM
     Saída de dados: True ou False
     */
    private  boolean validaIM(String IM) {
        return IM.length() <= 15;
    }

    /**
     Essa função é responsavel por validar o CRegTrib
     Entrada de dados: o CRegTrib
     Saída de dados: True ou False
     */
    private  boolean validaCRegTribISSQN(String creg){
        String regex = "^\\d{1}$";

        if(creg.matches(regex)){
            return true;
        }


        return false;
    }

    /**
     Essa função é responsavel por validar o insRatISSQN
     Entrada de dados: o indRatISSQN
     Saída de dados: True ou False
     */
    private  boolean validaIndRatISSQN(String ind){
        if (ind.length() != 1) {
            return false;
        }else if (ind.equalsIgnoreCase("S") || ind.equalsIgnoreCase("N") ){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o logradouro
     Entrada de dados: o logradouro
     Saída de dados: True ou False
     */
    private  boolean validaLogradouro(String logradouro) {
        return logradouro.length() >= 2 && logradouro.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o Numero
     Entrada de dados: o Numero
     Saída de dados: True ou False
     */
    private  boolean validaNumero(String numero) {
        return numero.length() >= 1 && numero.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o complemento
     Entrada de dados: o complemento
     Saída de dados: True ou False
     */
    private  boolean validaComplemento(String complemento) {
        return complemento.length() >= 1 && complemento.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o bairro
     Entrada de dados: o bairro
     Saída de dados: True ou False
     */
    private  boolean validaBairro(String bairro) {
        return bairro.length() >= 1 && bairro.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o municipio
     Entrada de dados: o municipio
     Saída de dados: True ou False
     */
    private  boolean validaMunicipio(String municipio) {
        return municipio.length() >= 2 && municipio.length() <= 60;
    }

    /**
     Essa função é responsavel por validar a UF
     Entrada de dados: a UF
     Saída de dados: True ou False
     */
    private  boolean validaUF(String uf) {
        return uf.length() == 2;
    }

    /**
     Essa função é responsavel por validar o cProd obrigatorio
     Entrada de dados: o cProd
     Saída de dados: True ou False
     */
    private  boolean validaCProd(String cProd) {

        if (cProd.isEmpty()) {
            return false;
        }

        return cProd.length() >= 1 && cProd.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o CEAN
     Entrada de dados: o CEAN
     Saída de dados: True ou False
     */
    private  boolean validaCEan(String cEAN) {
        String regex = "^.{8}$|^.{12}$|^.{13}$|^.{14}$";

        if (cEAN.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o XProd obrigatorio
     Entrada de dados: o XProd
     Saída de dados: True ou False
     */
    private  boolean validaXProd(String xProd) {

        if (xProd.isEmpty()){
            return false;
        }
        return xProd.length() <= 120;
    }

    /**
     Essa função é responsavel por validar o NCMProd
     Entrada de dados: o NCM
     Saída de dados: True ou False
     */
    private  boolean validaNCM(String NCM) {
        String regex = "^.{2}$|^.{8}$";
        if(NCM.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o CEST
     Entrada de dados: o CEST
     Saída de dados: True ou False
     */
    private  boolean validaCEST(String cest) {
        return cest.length() == 7;
    }

    /**
     Essa função é responsavel por validar o CFOP
     Entrada de dados: o CFOP
     Saída de dados: True ou False
     */
    private  boolean validaCFOP(String cfop){
        String regex = "^\\d{4}$";

        if(cfop.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o uCom
     Entrada de dados: o uCom
     Saída de dados: True ou False
     */
    private  boolean validaUCom(String uCom){

        if(uCom.isEmpty()){
            return false;
        }

        return uCom.length() <= 6;
    }

    /**
     Essa função é responsavel por validar o QCom
     Entrada de dados: o QCom
     Saída de dados: True ou False
     */
    private  boolean validaQCom(String qCom) {
        String regex  = "^\\d{1,11}[.]{1}[0-9]{4}$";
        if(qCom.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o VUnitario
     Entrada de dados: o VUnitario
     Saída de dados: True ou False
     */
    private  boolean validaVUnCom(String vUnCom){
        String regex = "^\\d{1,12}[.]{1}[0-9]{2,3}$";

        if(vUnCom.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o IndRegra
     Entrada de dados: o IndRegra
     Saída de dados: True ou False
     */
    private  boolean validaIndRegra(String indRegra) {

        // Se o tamanho for diferente de 1 retorna falso.
        if(indRegra.length() != 1){
            return false;
        }else if(indRegra.equalsIgnoreCase("A") || indRegra.equalsIgnoreCase("T")){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o VDesc
     Entrada de dados: o Desc
     Saída de dados: True ou False
     */
    private  boolean validaVDesc(String vDesc){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if(vDesc.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o VOutro
     Entrada de dados: o VOutro
     Saída de dados: True ou False
     */
    private  boolean validaVOutro(String vOutro){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if(vOutro.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o nItem
     Entrada de dados: o nItem
     Saída de dados: True ou False
     */
    private  boolean validaNItem(int nItem){
        return nItem >= 1 && nItem <= 500;
    }

    /**
     Essa função é responsavel por validar o xCampoDet obrigatoria
     Entrada de dados: o XCamp
     Saída de dados: True ou False
     */
    private  boolean validaXCampoDet(String xCampoDet) {
        if (xCampoDet.isEmpty()){
            return false;
        }
        return xCampoDet.length() <= 20;
    }

    /**
     Essa função é responsavel por validar o xTextoDet obrigatoria
     Entrada de dados: o xTextoDet
     Saída de dados: True ou False
     */
    private  boolean validaXTextoDet(String xTextoDet) {
        if (xTextoDet.isEmpty()){
            return false;
        }
        return xTextoDet.length() <= 60;
    }

    /**
     Essa função é responsavel por validar o VItem12741
     Entrada de dados: o VItem12741
     Saída de dados: True ou False
     */
    private  boolean validaVItem12741(String vItem12741) {
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vItem12741.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o Orig
     Entrada de dados: o Orig
     Saída de dados: True ou False
     */
    private  boolean validaOrigemMercadoria(int orig) {
        return orig >= 0 && orig <= 8;
    }

    /**
     Essa função é responsavel por validar o CST
     Entrada de dados: o CST
     Saída de dados: True ou False
     */
    private  boolean validaCST(String CST) {
        String regex = "^\\d{2}$";

        if (CST.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o PICMS
     Entrada de dados: o PICMS
     Saída de dados: True ou False
     */
    private  boolean validaPICMS(String pICMS){
        String regex ="^\\d{1,13}[.]{1}[0-9]{2}$";

        if (pICMS.matches(regex)){
            return true;
        }
        return false;
    }

    /**
     Essa função é responsavel por validar o CSOSN
     Entrada de dados: o CSOSN
     Saída de dados: True ou False
     */
    private  boolean validaCSOSN(String CSOSN){
        String regex = "^\\d{3}$";

        if (CSOSN.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o vBC
     Entrada de dados: o vBC
     Saída de dados: True ou False
     */
    private  boolean validaVBC(String vBC){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vBC.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o pPis_pCofins
     Entrada de dados: o pPis_pCofins
     Saída de dados: True ou False
     */
    private  boolean validaPPis_PCofins(String pPIS){
        String regex = "^\\d{1}\\.\\d{1,4}$";

        if (pPIS.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o QBCProd
     Entrada de dados: o QBCProd
     Saída de dados: True ou False
     */
    private  boolean validaQBCProd(String qBCProd){
        String regex = "^\\d{1,12}[.]{1}[0-9]{4}$";

        if (qBCProd.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o vAliqProd
     Entrada de dados: o vAliqProd
     Saída de dados: True ou False
     */
    private  boolean validaVAliqProd(String vAliqProd){
        String regex = "^\\d{1,11}[.]{1}[0-9]{4}$";

        if (vAliqProd.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o VDeducISSQN
     Entrada de dados: o VDeducISSQN
     Saída de dados: True ou False
     */
    private  boolean validaVDeducISSQN(String vDeducISSQN){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vDeducISSQN.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o VAliq
     Entrada de dados: o VAliq
     Saída de dados: True ou False
     */
    private  boolean validaVAliq(String vAliq){
        String regex = "^\\d{1,3}[.]{1}[0-9]{2}$";

        if (vAliq.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o CMUNFG
     Entrada de dados: o CMUNFG
     Saída de dados: True ou False
     */
    private  boolean validaCMunFG(String cMunFG){
        String regex = "^\\d{7}$";

        if (cMunFG.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o CListServ
     Entrada de dados: o CListServ
     Saída de dados: True ou False
     */
    private  boolean validaCListServ(String cListServ){

        return cListServ.length() == 5;
    }

    /**
     Essa função é responsavel por validar o CServTribMun
     Entrada de dados: o CServTribMun
     Saída de dados: True ou False
     */
    private  boolean validaCServTribMun(String cServTribMun){

        return cServTribMun.length() == 20;

    }

    /**
     Essa função é responsavel por validar o cNatOp
     Entrada de dados: o cNatOp
     Saída de dados: True ou False
     */
    private  boolean validaCNatOp(String cNatOp){
        return cNatOp.length() == 2;
    }

    /**
     Essa função é responsavel por validar o indIncFisc
     Entrada de dados: o indIncFisc
     Saída de dados: True ou False
     */
    private  boolean validaIndIncFisc(String indIncFisc){
        return indIncFisc.equals("1") || indIncFisc.equals("2");
    }

    /**
     Essa função é responsavel por validar o InfAdProd
     Entrada de dados: o InfAdProd
     Saída de dados: True ou False
     */
    private  boolean validaInfAdProd(String infAdProd){
        return infAdProd.length() <= 500;
    }

    /**
     Essa função é responsavel por validar o VDescSubtot
     Entrada de dados: o VDescSubtot
     Saída de dados: True ou False
     */
    private  boolean validaVDescSubtot(String vDescSubtot){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vDescSubtot.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o VAcresSubtot
     Entrada de dados: o VAcresSubtot
     Saída de dados: True ou False
     */
    private  boolean validaVAcresSubtot(String vAcresSubtot){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vAcresSubtot.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o vCFeLei12741
     Entrada de dados: o vCFeLei12741
     Saída de dados: True ou False
     */
    private  boolean validaVCFeLei12741(String vCFeLei12741){
        String regex = "^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vCFeLei12741.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o CMP
     Entrada de dados: o CMP
     Saída de dados: True ou False
     */
    private  boolean validaCMP(String cMP){

        return cMP.length() == 2;
    }

    /**
     Essa função é responsavel por validar o VMP
     Entrada de dados: o VMP
     Saída de dados: True ou False
     */
    private  boolean validaVMP(String vMP){
        String regex ="^\\d{1,13}[.]{1}[0-9]{2}$";

        if (vMP.matches(regex)){
            return true;
        }

        return false;
    }

    /**
     Essa função é responsavel por validar o CAdmC
     Entrada de dados: o CAdmC
     Saída de dados: True ou False
     */
    private  boolean validaCAdmC(String cAdmC){

        return cAdmC.length() >= 3;
    }

    /**
     Essa função tem o papel de Abertura de cupom de venda
     Entrada de dados: path onde o arquivo será criado
     versaoDadosEnt   = Versão do leiaute dos dados de entrada (contendo informações de inicialização do CF-e-SAT)

     CNPJ_SH          = CNPJ da software house
     signAC           = Assinatura / AC
     numeroCaixa      = Identificação atribuída pelo usuário do PDV, identificando a sequência de emissão do CF-e-SAT

     CNPJ_emit        = CNPJ do emitente
     IE               = Inscrição estadual do emitente
     IM               = Informar caso o estabelecimento seja sujeito a emissão de Cupom Fiscal Eletrônico

     cRegTribISSQN    = Código do Regime Tributário para Tributação do ISSQN, conforme tabela abaixo. Informação prestada pelo aplicativo de venda.
     Opção	Descrição
     1	Microempresa Municipal
     2	Estimativa
     3	Sociedade de Profissionais
     4	Cooperativa
     5	Microempresário Individual (MEI)
     6	Microempresário e Empresa de Pequeno Porte (ME EPP)

     indRatISSQN      = Indicador de rateio do desconto sobre Subtotal:
     Opção	Descrição
     S	Sim - Indica que o desconto sobre subtotal deverá ser rateado para os itens sujeitos à tributação do ISSQN.
     N	Não

     CNPJ_dest        = Informar o CNPJ do destinatário, quando esse possuir.

     CPF_dest         = Informar o CPF do destinatário, quando este for pessoa física.


     xNome_dest       = Nome ou razão social do destinatário
     Saída de dados:     0 = sucesso ou código de erro negativo
     */
    @Override
    public int AbreCupomVenda(String path_file, String versaoDadosEnt, String CNPJ_SH , String signAC,int numeroCaixa,
                                     String CNPJ_emit, String IE, String IM, String cRegTribISSQN, String indRatISSQN,
                                     String CNPJ_dest,String CPF_dest, String xNome_dest)
    {
        try {

            if (!validaVersaoDadosEnt(versaoDadosEnt)) {
                return -411;
            }

            if (!validaCNPJ(CNPJ_SH) || !validaCNPJ(CNPJ_emit)) {
                return -392;
            }

            if (!validaSignAC(signAC)) {
                return -394;
            }

            if (!validaNumeroCaixa(numeroCaixa)) {
                return -395;
            }

            if (!validaIE(versaoDadosEnt, IE)) {
                return -412;
            }

            if (!validaIndRatISSQN(indRatISSQN)) {
                return -414;
            }


            Document doc = newDocument();
            appendChild(doc, doc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\""));

            Element cfe = doc.createElement("CFe");
            appendChild(doc, cfe);

            Element A01_infCFe = doc.createElement("infCFe");
            A01_infCFe.setAttribute("versaoDadosEnt", versaoDadosEnt);
            appendChild(cfe, A01_infCFe);

            Element B01_ide = doc.createElement("ide");          appendChild(A01_infCFe, B01_ide);
            Element B11_cnpj = doc.createElement("CNPJ");        appendChild(B11_cnpj, doc.createTextNode(arg1(CNPJ_SH, 14, '0')));           appendChild(B01_ide, B11_cnpj);
            Element B12_signAC = doc.createElement("signAC");    appendChild(B12_signAC, doc.createTextNode(signAC));                         appendChild(B01_ide, B12_signAC);
            Element B14_numeroCaixa = doc.createElement("numeroCaixa");  appendChild(B14_numeroCaixa, doc.createTextNode(arg1(Integer.toString(numeroCaixa), 3, '0'))); appendChild(B01_ide, B14_numeroCaixa);

            Element C01_emit = doc.createElement("emit");       appendChild(A01_infCFe, C01_emit);
            Element C02_CNPJ = doc.createElement("CNPJ");       appendChild(C02_CNPJ, doc.createTextNode(arg1(CNPJ_emit, 14, '0')));        appendChild(C01_emit, C02_CNPJ);
            Element C12_IE = doc.createElement("IE");           appendChild(C12_IE, doc.createTextNode(IE));                                appendChild(C01_emit, C12_IE);

            if (IM.isEmpty() == false) {
                if (!validaIM(IM)) {
                    return -413;
                }

                Element C13_IM = doc.createElement("IM");           appendChild(C13_IM, doc.createTextNode(IM));                                appendChild(C01_emit, C13_IM);
            }

            if (cRegTribISSQN.isEmpty() == false) {
                if (!validaCRegTribISSQN(cRegTribISSQN)) {
                    return -415;
                }

                Element C15_cRegTribISSQN = doc.createElement("cRegTribISSQN");     appendChild(C15_cRegTribISSQN, doc.createTextNode(cRegTribISSQN));          appendChild(C01_emit, C15_cRegTribISSQN);
            }

            Element C16_indRatISSQN = doc.createElement("indRatISSQN"); appendChild(C16_indRatISSQN, doc.createTextNode(indRatISSQN.toUpperCase())); appendChild(C01_emit, C16_indRatISSQN);


            //      Seção CFe-E -- Identificação do destinatário
            //

            Element E01_dest = doc.createElement("dest");       appendChild(A01_infCFe, E01_dest);

            if (CNPJ_dest.isEmpty()) {
                    if (!CPF_dest.isEmpty()) {
                        if (!validaCPF(CPF_dest)) {
                            return -393;
                        }

                        Element E03_CPF = doc.createElement("CPF");     appendChild(E03_CPF, doc.createTextNode(arg1(CPF_dest, 11, '0'))); appendChild(E01_dest, E03_CPF);
                        if ((xNome_dest).length() > 0) {
                            if (!validaXNome(xNome_dest)) {
                                return -397;
                            }
                            Element E04_xNome = doc.createElement("xNome"); appendChild(E04_xNome, doc.createTextNode(xNome_dest)); appendChild(E01_dest, E04_xNome);
                        }
                    }
                } else{
                    if (!validaCNPJ(CNPJ_dest)) {
                        return -392;
                    }
                    Element E02_CNPJ = doc.createElement("CNPJ");   appendChild(E02_CNPJ, doc.createTextNode(arg1(CNPJ_dest, 14, '0'))); appendChild(E01_dest, E02_CNPJ);
                    if ((xNome_dest).length() > 0) {
                    if (!validaXNome(xNome_dest)) {
                        return -397;
                    }
                    Element E04_xNome = doc.createElement("xNome"); appendChild(E04_xNome, doc.createTextNode(xNome_dest)); appendChild(E01_dest, E04_xNome);

                    }
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file)) {
                    return 0;
                } else {
                    return -391;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -9999;
            }
    }


    //  Função - InformaEntrega
    //  Essa função tem o papel de informar a entrega
    //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
    //                    xLgr = logradouro
    //                    nro = numero,
    //                    xCpl = complemento,
    //                    xBairro = bairro,
    //                    xMun minicipio
    //                    UF = uf
    //  Saída de dados:     0 = sucesso ou código de erro negativo
    @Override
    public int InformaEntrega(String path_file, String xLgr, String nro, String xCpl, String xBairro, String xMun, String UF)
    {
        try
        {
            if (!validaLogradouro(xLgr))
            {
                return -421;
            }
            if (!validaNumero(nro))
            {
                return -422;
            }

            if (!validaBairro(xBairro))
            {
                return -424;
            }

            if (!validaMunicipio(xMun))
            {
                return -425;
            }

            if (!validaUF(UF))
            {
                return -426;
            }

            RetornoPOS e = new RetornoPOS();
            Document doc = CarregaArquivo(path_file, e);
            if (doc == null) return e.getValor();
            Element A01_infCFe = (Element) doc.getDocumentElement().getFirstChild();
            Element G01_entrega = doc.createElement("entrega");

            if (namedItem(A01_infCFe, "entrega", false) == null)
            {
                insertAfter(A01_infCFe, G01_entrega, namedItem(A01_infCFe, "dest", false));
            }
            else
            {
                replaceChild(A01_infCFe, G01_entrega, namedItem(A01_infCFe,"entrega", false));
            }

            Element G02_xLgr = doc.createElement("xLgr");
            appendChild(G02_xLgr, doc.createTextNode(xLgr));
            Element G03_nro = doc.createElement("nro");
            appendChild(G03_nro, doc.createTextNode(nro));
            appendChild(G01_entrega, G02_xLgr);
            appendChild(G01_entrega, G03_nro);

            if (!xCpl.isEmpty())
            {
                if (!validaComplemento(xCpl))
                {
                    return -423;
                }

                Element G04_xCpl = doc.createElement("xCpl");
                appendChild(G04_xCpl,doc.createTextNode(xCpl));
                appendChild(G01_entrega,G04_xCpl);
            }

            Element G05_xBairro = doc.createElement("xBairro");
            appendChild(G05_xBairro, doc.createTextNode(xBairro));
            Element G06_xMun = doc.createElement("xMun");
            appendChild(G06_xMun, doc.createTextNode(xMun));
            Element G07_UF = doc.createElement("UF");
            appendChild(G07_UF, doc.createTextNode(UF));


            appendChild(G01_entrega, G05_xBairro);
            appendChild(G01_entrega, G06_xMun);
            appendChild(G01_entrega, G07_UF);

            String xml_content = doc2string(doc);

            if (SalvarArquivo(xml_content, path_file))
            {
                return 0;
            }
            else
            {
                return  -391;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -9999;
        }
    }
//
//      Função - InformaProduto
        //  Essa função tem o papel de informar o produto da venda
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    cProd = codigo do produto = Informar o código do produto com até 60 (sessenta) caracteres.
        //                    cEAN = caso o código do produto seja um GTIN válido, deve ser repetido neste campo; Utilize o literal SEM GTIN nos demais casos.
        //                    xProd = nome do produto ou serviço
        //                    NCM = código da nomenclatura comum do mercosul
        //                    CEST = Informar o CEST (Código Especificador da Substituição Tributária), conforme anexo específico, publicado pela SEFAZ de cada Estado.
        //                    CFOP = ponto de ser cobrado o imposto
        //                    uCom = unidade do produto
        //                    qCom = Quantidade do item em formato de ponto fixo
        //                    vUnCom = Valor unitário do produto ou serviço
        //                    indRegra = Regra de cálculo, conforme tabela abaixo:
        //                      Opção	Descrição
        //                          A	Arredondamento
        //                          T	Truncamento
        //                    vDesc = Desconto sobre o item “Valor do Produto” (VProd)
        //                    vOutro = Outras despesas acessórias
        //  Saída de dados:     nItem = Número do item acrescentado, 0 se já houver 500 itens, ou código de erro negativo
        @Override
        public int InformaProduto(String path_file, String cProd, String cEAN, String xProd, String NCM, String CEST, String CFOP, String uCom, String qCom, String vUnCom, String indRegra, String vDesc, String vOutro)
        {
            try
            {
                if (!validaCProd(cProd))
                {
                    return -431;
                }

                if (!validaXProd(xProd))
                {
                    return -433;
                }

                if (!validaCFOP(CFOP))
                {
                    return -436;
                }

                if (!validaUCom(uCom))
                {
                    return -437;
                }

                if (!validaQCom(qCom))
                {
                    return -438;
                }

                if (!validaVUnCom(vUnCom))
                {
                    return -439;
                }

                if (!validaIndRegra(indRegra))
                {
                    return -440;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();
                int _nItem = 0;
                Element A01_infCFe = (Element) doc.getDocumentElement().getFirstChild();
                if (namedItem(A01_infCFe, "det", false) != null)
                {
                    _nItem = A01_infCFe.getElementsByTagName("det").getLength();
                }

                if (_nItem == 500)
                {
                    return 0;
                }
                _nItem = _nItem + 1;
                Element H01_det = doc.createElement("det");

                if (namedItem(A01_infCFe, "det", false) != null)
                {
                    insertAfter(A01_infCFe, H01_det, A01_infCFe.getElementsByTagName("det").item((_nItem-1)));
                }
                else if (namedItem(A01_infCFe, "entrega", false) != null)
                {
                    insertAfter(A01_infCFe, H01_det, namedItem(A01_infCFe, "entrega", false));
                }
                else
                {
                    insertAfter(A01_infCFe, H01_det, namedItem(A01_infCFe, "dest", false));
                }

                H01_det.setAttribute("nItem", Integer.toString(_nItem));

                Element I01_prod = doc.createElement("prod");
                insertBefore(H01_det, I01_prod, H01_det.getFirstChild());

                Element I02_cProd = doc.createElement("cProd");
                appendChild(I02_cProd,doc.createTextNode(cProd));
                appendChild(I01_prod, I02_cProd);

                if (!cEAN.isEmpty())
                {
                    if (!validaCEan(cEAN))
                    {
                        return -432;
                    }

                    Element I03_cEAN = doc.createElement("cEAN");
                    appendChild(I03_cEAN, doc.createTextNode(cEAN));
                    appendChild(I01_prod, I03_cEAN);
                }

                Element I04_xProd = doc.createElement("xProd");
                appendChild(I04_xProd,doc.createTextNode(xProd));
                appendChild(I01_prod, I04_xProd);


                if(!NCM.isEmpty())
                {
                    if (!validaNCM(NCM))
                    {
                        return -434;
                    }

                    Element I05_NCM = doc.createElement("NCM");
                    appendChild(I05_NCM,doc.createTextNode(NCM));
                    appendChild(I01_prod, I05_NCM);
                }
                
                                                            
                if (!CEST.isEmpty())
                {
                	if (!validaCEST(CEST)) 
                	{
                		return -435;						
					}
                	
                	Element I05w_CEST = doc.createElement("CEST");
                    appendChild(I05w_CEST, doc.createTextNode(CEST));
                    appendChild(I01_prod, I05w_CEST);
				}

                Element I06_CFOP = doc.createElement("CFOP");
                appendChild(I06_CFOP, doc.createTextNode(CFOP));
                appendChild( I01_prod, I06_CFOP);

                Element I07_uCom = doc.createElement("uCom");
                appendChild(I07_uCom, doc.createTextNode(uCom));
                appendChild(I01_prod, I07_uCom);

                Element I08_qCom = doc.createElement("qCom");
                appendChild(I08_qCom, doc.createTextNode(qCom));
                appendChild( I01_prod, I08_qCom);

                Element I09_vUnCom = doc.createElement("vUnCom");
                appendChild(I09_vUnCom, doc.createTextNode(vUnCom));
                appendChild(I01_prod, I09_vUnCom);

                Element I11_indRegra = doc.createElement("indRegra");
                appendChild(I11_indRegra, doc.createTextNode(indRegra.toUpperCase()));
                appendChild(I01_prod, I11_indRegra);

                if (!vDesc.isEmpty())
                {
                    if (!validaVDesc(vDesc))
                    {
                        return -441;
                    }
                    Element I12_vDesc = doc.createElement("vDesc");
                    appendChild(I12_vDesc, doc.createTextNode(vDesc));
                    appendChild( I01_prod, I12_vDesc);
                }

                if (!vOutro.isEmpty())
                {
                    if (!validaVOutro(vOutro))
                    {
                        return -442;
                    }

                    Element I13_vOutro = doc.createElement("vOutro");
                    appendChild(I13_vOutro, doc.createTextNode(vOutro));
                    appendChild( I01_prod, I13_vOutro);
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return _nItem;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaObsFiscoDet
        //  Essa função tem o papel de informar o Obs Fisco Det do produto
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens acrescentados
        //                    xCampoDet = Identificação do campo a ser preenchido
        //                    xTextoDet = Descrição do campo preenchido
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaObsFiscoDet(String path_file, int nItem, String xCampoDet, String xTextoDet) {
            try {
                if (!validaNItem(nItem)) {
                    return -443;
                }

                if (!validaXCampoDet(xCampoDet)) {
                    return -451;
                }

                if (!validaXTextoDet(xTextoDet)) {
                    return -452;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();
                Element A01_infCFe = (Element) doc.getDocumentElement().getFirstChild();
                if (A01_infCFe.getElementsByTagName("det").item((nItem - 1)) == null) {
                    return -443;
                }

                Element I01_prod = (Element) namedItem(A01_infCFe.getElementsByTagName("det").item((nItem - 1)), "prod", false);
                Element I17_obsFiscoDet = null;
                NodeList obsFiscoDets = I01_prod.getElementsByTagName("obsFiscoDet");

                if (obsFiscoDets.getLength() >= 10) {
                    return -454;
                }

                I17_obsFiscoDet = doc.createElement("obsFiscoDet");
                appendChild(I01_prod, I17_obsFiscoDet);
                I17_obsFiscoDet.setAttribute("xCampoDet", xCampoDet);
                Element I19_xTextoDet = doc.createElement("xTextoDet");
                appendChild(I19_xTextoDet, doc.createTextNode(xTextoDet));
                appendChild(I17_obsFiscoDet, I19_xTextoDet);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file)) {
                    return 0;
                } else {
                    return -391;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaImposto
        //  Essa função tem o papel de informar o imposto do produto
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    vItem12741 = valor aproximado de tributos
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaImposto(String path_file, int nItem, String vItem12741)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;
                Element M01_imposto = null;

                if (namedItem(H01_det, "imposto", false) == null)
                {
                    M01_imposto = doc.createElement("imposto");
                }
                else
                {
                    M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                }

                insertAfter(H01_det, M01_imposto, namedItem(H01_det, "prod", false));

                if (!vItem12741.isEmpty())
                {
                    if (!validaVItem12741(vItem12741))
                    {
                        return -461;
                    }
                    Element M02_vItem12741 = doc.createElement("vItem12741");
                    appendChild(M02_vItem12741, doc.createTextNode(vItem12741));
                    insertBefore(M01_imposto, M02_vItem12741, M01_imposto.getFirstChild());
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaICMS00
        //  Essa função tem o papel de informar o imposto ICMS00
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    orig = Origem da mercadoria
        //                    CST = Tributação do ICMS = 00
        //                    pICMS = ALÍQUOTA DO ICMS
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaICMS00(String path_file, int nItem, int Orig, String CST, String pICMS)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaOrigemMercadoria(Orig))
                {
                    return -462;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (!validaPICMS(pICMS))
                {
                    return -464;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element N01_ICMS = doc.createElement("ICMS");
                appendChild(M01_imposto, N01_ICMS);

                Element N02_ICMS00 = doc.createElement("ICMS00");
                appendChild(N01_ICMS,N02_ICMS00);

                Element N06_Orig = doc.createElement("Orig");
                appendChild(N06_Orig, doc.createTextNode(Integer.toString(Orig)));
                appendChild(N02_ICMS00, N06_Orig);

                Element N07_CST = doc.createElement("CST");
                appendChild(N07_CST, doc.createTextNode(CST));
                appendChild(N02_ICMS00, N07_CST);

                Element N08_pICMS = doc.createElement("pICMS");
                appendChild(N08_pICMS, doc.createTextNode(pICMS));
                appendChild(N02_ICMS00, N08_pICMS);

                removeChild(M01_imposto,  namedItem(M01_imposto, "ISSQN", false));
                replaceChild(M01_imposto,  N01_ICMS,  namedItem(M01_imposto, "ICMS", false));
                replaceChild(H01_det, OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaICMS40
        //  Essa função tem o papel de informar o imposto ICMS40
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    orig = Origem da mercadoria
        //                    CST = Tributação do ICMS = 40, 41, 50
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaICMS40(String path_file, int nItem, int Orig, String CST)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaOrigemMercadoria(Orig))
                {
                    return -462;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element N01_ICMS = doc.createElement("ICMS");
                Element N03_ICMS40 = doc.createElement("ICMS40");

                appendChild(N01_ICMS, N03_ICMS40);
                appendChild(M01_imposto, N01_ICMS);

                Element N06_Orig = doc.createElement("Orig");
                appendChild(N06_Orig, doc.createTextNode(Integer.toString(Orig)));
                appendChild(N03_ICMS40, N06_Orig);

                Element N07_CST = doc.createElement("CST");
                appendChild(N07_CST, doc.createTextNode(CST));
                appendChild(N03_ICMS40, N07_CST);

                removeChild(M01_imposto,  namedItem(M01_imposto, "ISSQN", false));
                replaceChild(M01_imposto,  N01_ICMS,     namedItem(M01_imposto, "ICMS", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaICMSSN102
        //  Essa função tem o papel de informar o imposto ICMSSN102
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CSOSN = código de situação da operação no simples nacional
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaICMSSN102(String path_file, int nItem, int Orig, String CSOSN)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaOrigemMercadoria(Orig))
                {
                    return -462;
                }

                if (!validaCSOSN(CSOSN))
                {
                    return -465;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element N01_ICMS = doc.createElement("ICMS");
                appendChild(M01_imposto,N01_ICMS);
                Element N04_ICMSSN102 = doc.createElement("ICMSSN102");
                appendChild(N01_ICMS, N04_ICMSSN102);
                Element N06_Orig = doc.createElement("Orig");
                appendChild( N06_Orig, doc.createTextNode(Integer.toString(Orig)));
                appendChild(N04_ICMSSN102, N06_Orig);
                Element N10_CSOSN = doc.createElement("CSOSN");
                appendChild(N10_CSOSN, doc.createTextNode(CSOSN));
                appendChild(N04_ICMSSN102, N10_CSOSN);

                removeChild(M01_imposto,  namedItem(M01_imposto, "ISSQN", false));
                replaceChild(M01_imposto,  N01_ICMS,  namedItem(M01_imposto, "ICMS", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaICMSSN900
        //  Essa função tem o papel de informar o imposto ICMSSN900
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CSOSN = Código de Situação da Operação
        //                    pICMS = Alíquota aplicável de ICMS
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaICMSSN900(String path_file, int nItem, int Orig, String CSOSN, String pICMS)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaOrigemMercadoria(Orig))
                {
                    return -462;
                }

                if (!validaCSOSN(CSOSN))
                {
                    return -465;
                }



                if (!validaPICMS(pICMS))
                {
                    return -464;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element N01_ICMS = doc.createElement("ICMS");
                appendChild(M01_imposto,N01_ICMS);
                Element N05_ICMSSN900 = doc.createElement("ICMSSN900");
                appendChild(N01_ICMS, N05_ICMSSN900);


                Element N06_Orig = doc.createElement("Orig");
                appendChild(N06_Orig, doc.createTextNode(Integer.toString(Orig)));
                appendChild(N05_ICMSSN900, N06_Orig);
                Element N10_CSOSN = doc.createElement("CSOSN");
                appendChild(N10_CSOSN, doc.createTextNode(CSOSN));
                appendChild(N05_ICMSSN900, N10_CSOSN);
                Element N08_pICMS = doc.createElement("pICMS");
                appendChild(N08_pICMS,doc.createTextNode(pICMS));
                appendChild(N05_ICMSSN900,N08_pICMS);

                removeChild(M01_imposto,  namedItem(M01_imposto, "ISSQN", false));
                replaceChild(M01_imposto,  N01_ICMS,  namedItem(M01_imposto, "ICMS", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaPISAliq
        //  Essa função tem o papel de informar o PIS ALIQ
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária do PIS
        //                    vBC = Valor da Base de Cálculo do PIS
        //                    pPIS = Alíquota do PIS (em percentual)
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaPISAliq(String path_file, int nItem, String CST, String vBC, String pPIS)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (!validaVBC(vBC))
                {
                    return -466;
                }

                if (!validaPPis_PCofins(pPIS))
                {
                    return -467;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);

                Element Q01_PIS = doc.createElement("PIS");
                appendChild(M01_imposto,Q01_PIS);

                Element Q02_PISAliq = doc.createElement("PISAliq");
                appendChild(Q01_PIS, Q02_PISAliq);

                Element Q07_CST = doc.createElement("CST");
                appendChild(Q07_CST,doc.createTextNode(CST));
                appendChild(Q02_PISAliq,Q07_CST);

                Element Q08_vBC = doc.createElement("vBC");
                appendChild(Q08_vBC, doc.createTextNode(vBC));
                appendChild(Q02_PISAliq,Q08_vBC);

                Element Q09_pPIS = doc.createElement("pPIS");
                appendChild(Q09_pPIS, doc.createTextNode(pPIS));
                appendChild( Q02_PISAliq,Q09_pPIS);

                replaceChild(M01_imposto, Q01_PIS,  namedItem(M01_imposto, "PIS", false));
                replaceChild(H01_det ,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaPISQtde
        //  Essa função tem o papel de informar o PISQ
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária do PIS
        //                    qBCProd = Valor da Base de Cálculo do PIS
        //                    vAliqProd = Alíquota do PIS (em percentual)
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaPISQtde(String path_file, int nItem, String CST, String qBCProd, String vAliqProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (!validaQBCProd(qBCProd))
                {
                    return -468;
                }

                if (!validaVAliqProd(vAliqProd))
                {
                    return -469;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element Q01_PIS = doc.createElement("PIS");
                appendChild(M01_imposto,Q01_PIS);

                Element Q03_PISQtde = doc.createElement("PISQtde");
                appendChild(Q01_PIS,Q03_PISQtde);

                Element Q07_CST = doc.createElement("CST");
                appendChild(Q07_CST,doc.createTextNode(CST));
                appendChild(Q03_PISQtde,Q07_CST);

                Element Q11_qBCProd = doc.createElement("qBCProd");
                appendChild( Q11_qBCProd,doc.createTextNode(qBCProd));
                appendChild( Q03_PISQtde,Q11_qBCProd);

                Element Q12_vAliqProd = doc.createElement("vAliqProd");
                appendChild(Q12_vAliqProd,doc.createTextNode(vAliqProd));
                appendChild(Q03_PISQtde,Q12_vAliqProd);

                replaceChild(M01_imposto, Q01_PIS,  namedItem(M01_imposto, "PIS", false));
                replaceChild(H01_det, OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaPISNT
        //  Essa função tem o papel de informar o Pis NT
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaPISNT(String path_file, int nItem, String CST)
        {
            return PISNT_PISSN(path_file, nItem, CST, "PISNT");
        }

        //  Função - InformaPISSN
        //  Essa função tem o papel de informar o PISSN
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Numero sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaPISSN(String path_file, int nItem, String CST)
        {
            return PISNT_PISSN(path_file, nItem, CST, "PISSN");
        }

        //  Função - InformaPISOutr
        //  Essa função tem o papel de informar o PISOUTR
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Numero sequencial de itens atualmente acrescentados
        //                    Grupo = 0 -> os dados serão acrescentados na tag "vBC" e "pPIS"
        //                            1 -> os dados serão acrescentados na tag "qBCProd" e "vAliqProd"
        //                    CST = Código de Situação Tributária
        //                    vBC_qBCProd = grupo "vBC" ou "qBCProd"
        //                    pPIS_vAliqProd = grupo "pPIS" ou "vAliqProd"
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaPISOutr(String path_file, int nItem, int grupo, String CST, String vBC_qBCProd,
                                  String pPIS_vAliqProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (grupo == 0)
                {
                    if (!validaVBC(vBC_qBCProd))
                    {
                        return -466;
                    }

                    if (!validaPPis_PCofins(pPIS_vAliqProd))
                    {
                        return -467;
                    }
                }
                else if (grupo == 1)
                {
                    if (!validaQBCProd(vBC_qBCProd))
                    {
                        return -468;
                    }

                    if (!validaVAliqProd(pPIS_vAliqProd))
                    {
                        return -469;
                    }
                }
                else
                {
                    return -470; // Grupo invalido;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element Q01_PIS = doc.createElement("PIS");
                appendChild(M01_imposto, Q01_PIS);

                Element Q06_PISOutr = doc.createElement("PISOutr");
                appendChild(Q01_PIS, Q06_PISOutr);

                Element Q07_CST = doc.createElement("CST");
                appendChild(Q07_CST,doc.createTextNode(CST));
                appendChild(Q06_PISOutr,Q07_CST);

                if (grupo == 0)
                {
                    Element Q08_vBC = doc.createElement("vBC");
                    appendChild(Q08_vBC, doc.createTextNode(vBC_qBCProd));
                    appendChild(Q06_PISOutr,Q08_vBC);


                    Element Q09_pPIS = doc.createElement("pPIS");
                    appendChild(Q09_pPIS,doc.createTextNode(pPIS_vAliqProd));
                    appendChild(Q06_PISOutr,Q09_pPIS);

                }
                else
                {
                    Element Q11_qBCProd = doc.createElement("qBCProd");
                    appendChild( Q11_qBCProd,doc.createTextNode(vBC_qBCProd));
                    appendChild(Q06_PISOutr,Q11_qBCProd);
                    Element Q12_vAliqProd = doc.createElement("vAliqProd");
                    appendChild(Q12_vAliqProd,doc.createTextNode(pPIS_vAliqProd));
                    appendChild(Q06_PISOutr,Q12_vAliqProd);
                }

                replaceChild(M01_imposto,  Q01_PIS,  namedItem(M01_imposto, "PIS", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaPISST
        //  Essa função tem o papel de informar o PIS ST
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    grupo = 0 -> os dados serão acrescentados na tag "vBC" e "pPIS" ou 1 -> os dados serão acrescentados na tag "qBCProd" e "vAliqProd"
        //                    vBC_qBCProd = grupo "vBC" ou "qBCProd"
        //                    pPIS_vAliqProd = grupo "pPIS" ou "vAliqProd"
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaPISST(String path_file, int nItem, int grupo, String vBC_qBCProd, String pPIS_vAliqProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (grupo == 0)
                {
                    if (!validaVBC(vBC_qBCProd))
                    {
                        return -466;
                    }

                    if (!validaPPis_PCofins(pPIS_vAliqProd))
                    {
                        return -467;
                    }
                }
                else if (grupo == 1)
                {
                    if (!validaQBCProd(vBC_qBCProd))
                    {
                        return -468;
                    }

                    if (!validaVAliqProd(pPIS_vAliqProd))
                    {
                        return -469;
                    }
                }
                else
                {
                    return -470; // Grupo invalido;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element R01_PISST = doc.createElement("PISST");
                appendChild(M01_imposto,R01_PISST);

                if (grupo == 0)
                {
                    Element R02_vBC = doc.createElement("vBC");
                    appendChild(R02_vBC, doc.createTextNode(vBC_qBCProd));
                    appendChild(R01_PISST,R02_vBC);

                    Element R03_pPIS = doc.createElement("pPIS");
                    appendChild(R03_pPIS,doc.createTextNode(pPIS_vAliqProd));
                    appendChild(R01_PISST,R03_pPIS);
                }
                else
                {
                    Element R04_qBCProd = doc.createElement("qBCProd");
                    appendChild(R04_qBCProd,doc.createTextNode(vBC_qBCProd));
                    appendChild(R01_PISST,R04_qBCProd);

                    Element R05_vAliqProd = doc.createElement("vAliqProd");
                    appendChild(R05_vAliqProd,doc.createTextNode(pPIS_vAliqProd));
                    appendChild(R01_PISST,R05_vAliqProd);
                }

                replaceChild(M01_imposto,  R01_PISST,  namedItem(M01_imposto, "PISST", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaCOFINSAliq
        //  Essa função tem o papel de informar o COFINS ALIQ
        //  Entrada de dados: caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária do COFINS
        //                    vBC = Valor da Base de Cálculo do COFINS
        //                    pCOFINS = Alíquota do COFINS (em percentual)
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaCOFINSAliq(String path_file, int nItem, String CST, String vBC, String pCOFINS)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (!validaVBC(vBC))
                {
                    return -466;
                }

                if (!validaPPis_PCofins(pCOFINS))
                {
                    return -471;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element S01_COFINS = doc.createElement("COFINS");
                appendChild(M01_imposto,S01_COFINS);

                Element S02_COFINSAliq = doc.createElement("COFINSAliq");
                appendChild(S01_COFINS,S02_COFINSAliq);

                Element S07_CST = doc.createElement("CST");
                appendChild(S07_CST,doc.createTextNode(CST));
                appendChild(S02_COFINSAliq,S07_CST);

                Element S08_vBC = doc.createElement("vBC");
                appendChild(S08_vBC, doc.createTextNode(vBC));
                appendChild(S02_COFINSAliq,S08_vBC);

                Element S09_pCOFINS = doc.createElement("pCOFINS");
                appendChild(S09_pCOFINS, doc.createTextNode(pCOFINS));
                appendChild( S02_COFINSAliq,S09_pCOFINS);

                replaceChild(M01_imposto,  S01_COFINS,  namedItem(M01_imposto, "COFINS", false));
                replaceChild( H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaCOFINSQtde
        //  Essa função tem o papel de informar o COFINSQtde
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária
        //                    qBCProd = Valor da Base de Cálculo do COFINS
        //                    vAliqProd = Alíquota do COFINS (em percentual)
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaCOFINSQtde(String path_file, int nItem, String CST, String qBCProd, String vAliqProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (!validaQBCProd(qBCProd))
                {
                    return -472;
                }

                if (!validaVAliqProd(vAliqProd))
                {
                    return -473;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element S01_COFINS = doc.createElement("COFINS");
                appendChild(M01_imposto,S01_COFINS);

                Element S03_COFINSQtde = doc.createElement("COFINSQtde");
                appendChild( S01_COFINS,S03_COFINSQtde);

                Element S07_CST = doc.createElement("CST");
                appendChild(S07_CST,doc.createTextNode(CST));
                appendChild(S03_COFINSQtde,S07_CST);

                Element S11_qBCProd = doc.createElement("qBCProd");
                appendChild(S11_qBCProd,doc.createTextNode(qBCProd));
                appendChild(S03_COFINSQtde,S11_qBCProd);

                Element S12_vAliqProd = doc.createElement("vAliqProd");
                appendChild(S12_vAliqProd, doc.createTextNode(vAliqProd));
                appendChild(S03_COFINSQtde,S12_vAliqProd);

                replaceChild(M01_imposto,  S01_COFINS,  namedItem(M01_imposto, "COFINS", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaCOFINSNT
        //  Essa função tem o papel de informar o COFINSNT
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    CST = Código de Situação Tributária
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaCOFINSNT(String path_file, int nItem, String CST)
        {
            return CofinsNT_CofinsSN(path_file, nItem, CST, "COFINSNT");
        }

        //  Função - InformaCOFINSSN
        //  Essa função tem o papel de informar o COFINSSN
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Defina a posição dos dados que serão atualizados
        //                    CST = Código de Situação Tributária
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaCOFINSSN(String path_file, int nItem, String CST)
        {
            return CofinsNT_CofinsSN(path_file, nItem, CST, "COFINSSN");
        }

        //  Função - InformaCOFINSOutr
        //  Essa função tem o papel de informar o COFINSOUTR
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Defina a posição dos dados que serão atualizados
        //                    grupo = 0 -> os dados serão acrescentados na tag "vBC" e "pCofins" ou 1 -> os dados serão acrescentados nas tags "qBCProd" e "vAliqProd"
        //                    CST = Código de Situação Tributária
        //                    vBC_qBCProd = grupo "vBC" ou "qBCProd"
        //                    pCOFINS_vAliqProd = grupo "pCOFINS" or "vAliqProd"
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaCOFINSOutr(String path_file, int nItem, int grupo, String CST, String vBC_qBCProd,
                                     String pCOFINS_vAliqProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaCST(CST))
                {
                    return -463;
                }

                if (grupo == 0)
                {
                    if (!validaVBC(vBC_qBCProd))
                    {
                        return -466;
                    }

                    if (!validaPPis_PCofins(pCOFINS_vAliqProd))
                    {
                        return -471;
                    }
                }
                else if (grupo == 1)
                {
                    if (!validaQBCProd(vBC_qBCProd))
                    {
                        return -472;
                    }

                    if (!validaVAliqProd(pCOFINS_vAliqProd))
                    {
                        return -473;
                    }
                }
                else
                {
                    return -470; // Grupo invalido;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element S01_COFINS = doc.createElement("COFINS");
                appendChild(M01_imposto,S01_COFINS);

                Element S06_COFINSOutr = doc.createElement("COFINSOutr");
                appendChild(S01_COFINS, S06_COFINSOutr);

                Element S07_CST = doc.createElement("CST");
                appendChild(S07_CST, doc.createTextNode(CST));
                appendChild(S06_COFINSOutr,S07_CST);

                if (grupo == 0)
                {
                    Element S08_vBC = doc.createElement("vBC");
                    appendChild(S08_vBC,doc.createTextNode(vBC_qBCProd));
                    appendChild(S06_COFINSOutr,S08_vBC);


                    Element S09_pCOFINS = doc.createElement("pCOFINS");
                    appendChild(S09_pCOFINS,doc.createTextNode(pCOFINS_vAliqProd));
                    appendChild(S06_COFINSOutr,S09_pCOFINS);

                }
                else
                {
                    Element S11_qBCProd = doc.createElement("qBCProd");
                    appendChild(S11_qBCProd,doc.createTextNode(vBC_qBCProd));
                    appendChild(S06_COFINSOutr,S11_qBCProd);
                    Element S12_vAliqProd = doc.createElement("vAliqProd");
                    appendChild(S12_vAliqProd,doc.createTextNode(pCOFINS_vAliqProd));
                    appendChild(S06_COFINSOutr,S12_vAliqProd);
                }

                replaceChild(M01_imposto,  S01_COFINS,  namedItem(M01_imposto, "COFINS", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaCOFINSST
        //  Essa função tem o papel de informar o COFINSST
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    grupo = 0 -> os dados serão acrescentados na tag "vBC" e "pCOFINS", ou 1 -> os dados serão acrescentados nas tags "qBCProd" e "vAliqProd"
        //                    vBC_qBCProd = grupo "vBC" ou “qBCProd”
        //                    pCOFINS_vAliqProd = grupo “pCOFINS” ou “vAliqProd”
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaCOFINSST(String path_file, int nItem, int grupo, String vBC_qBCProd,
                                   String pCOFINS_vAliqProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (grupo == 0)
                {
                    if (!validaVBC(vBC_qBCProd))
                    {
                        return -466;
                    }

                    if (!validaPPis_PCofins(pCOFINS_vAliqProd))
                    {
                        return -471;
                    }
                }
                else if (grupo == 1)
                {
                    if (!validaQBCProd(vBC_qBCProd))
                    {
                        return -472;
                    }

                    if (!validaVAliqProd(pCOFINS_vAliqProd))
                    {
                        return -473;
                    }
                }
                else
                {
                    return -470; // Grupo invalido;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element T01_COFINSST = doc.createElement("COFINSST");
                appendChild(M01_imposto,T01_COFINSST);

                if (grupo == 0)
                {
                    Element T02_vBC = doc.createElement("vBC");
                    appendChild(T02_vBC,doc.createTextNode(vBC_qBCProd));
                    appendChild(T01_COFINSST,T02_vBC);

                    Element T03_pCOFINS = doc.createElement("pCOFINS");
                    appendChild(T03_pCOFINS,doc.createTextNode(pCOFINS_vAliqProd));
                    appendChild(T01_COFINSST,T03_pCOFINS);

                }
                else if (grupo == 1)
                {
                    Element T04_qBCProd = doc.createElement("qBCProd");
                    appendChild( T04_qBCProd,doc.createTextNode(vBC_qBCProd));
                    appendChild(T01_COFINSST,T04_qBCProd);

                    Element T05_vAliqProd = doc.createElement("vAliqProd");
                    appendChild(T05_vAliqProd, doc.createTextNode(pCOFINS_vAliqProd));
                    appendChild(T01_COFINSST,T05_vAliqProd);
                }

                replaceChild(M01_imposto,  T01_COFINSST,  namedItem(M01_imposto, "COFINSST", false));
                replaceChild( H01_det,   OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaISSQN
        //  Essa função tem o papel de informar o ISSQN
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    vDeducISSQN = Valor Dedução para Base de Cálculo
        //                    vAliq = Alíquota ISS Implantada no Município
        //                    cMunFG = Código do Municipio de Ocorrencia do Fato Gerador
        //                    cListServ = Código do Serviço Prestado conforme lista de serviço anexa à LC 116/03
        //                    cServTribMun = Código de Tributação do Serviço
        //                    cNatOp = Código da Natureza de Operação do ISSQN
        //                    indIncFisc = Indicador de Incentivo Fiscal
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaISSQN(String path_file, int nItem, String vDeducISSQN, String vAliq, String cMunFG,
                                String cListServ, String cServTribMun, String cNatOp, String indIncFisc)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaVDeducISSQN(vDeducISSQN))
                {
                    return -474;
                }

                if (!validaVAliq(vAliq))
                {
                    return -475;
                }



                if(!validaCNatOp(cNatOp))
                {
                    return -479;
                }

                if(!validaIndIncFisc(indIncFisc))
                {
                    return -480;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }
                Element M01_imposto = (Element)namedItem(H01_det, "imposto", false);
                Element U01_ISSQN = doc.createElement("ISSQN");
                appendChild(M01_imposto,U01_ISSQN);

                Element U02_vDeducISSQN = doc.createElement("vDeducISSQN");
                appendChild(U02_vDeducISSQN,doc.createTextNode(vDeducISSQN));
                appendChild(U01_ISSQN,U02_vDeducISSQN);

                Element U04_vAliq = doc.createElement("vAliq");
                appendChild(U04_vAliq,doc.createTextNode(vAliq));
                appendChild(U01_ISSQN,U04_vAliq);

                if (!cMunFG.isEmpty())
                {
                    if(!validaCMunFG(cMunFG))
                    {
                        return -476;
                    }

                    Element U06_cMunFG = doc.createElement("cMunFG");
                    appendChild(U06_cMunFG,doc.createTextNode(cMunFG));
                    appendChild(U01_ISSQN,U06_cMunFG);
                }

                if (!cListServ.isEmpty())
                {
                    if(!validaCListServ(cListServ))
                    {
                        return -477;
                    }

                    Element U07_cListServ = doc.createElement("cListServ");
                    appendChild(U07_cListServ,doc.createTextNode(cListServ));
                    appendChild(U01_ISSQN,U07_cListServ);
                }

                if (!cServTribMun.isEmpty())
                {
                    if(!validaCServTribMun(cServTribMun))
                    {
                        return -478;
                    }

                    Element U08_cServTribMun = doc.createElement("cServTribMun");
                    appendChild(U08_cServTribMun,doc.createTextNode(cServTribMun));
                    appendChild(U01_ISSQN,U08_cServTribMun);
                }

                Element U09_cNatOp = doc.createElement("cNatOp");
                appendChild(U09_cNatOp, doc.createTextNode(cNatOp));
                appendChild(U01_ISSQN,U09_cNatOp);

                Element U10_indIncFisc = doc.createElement("indIncFisc");
                appendChild(U10_indIncFisc, doc.createTextNode(indIncFisc));
                appendChild(U01_ISSQN,U10_indIncFisc);

                removeChild(M01_imposto,  namedItem(M01_imposto, "ICMS", false));
                replaceChild(M01_imposto,  U01_ISSQN,  namedItem(M01_imposto, "ISSQN", false));
                replaceChild(H01_det,  OrdenarImposto(doc, M01_imposto), M01_imposto);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformainfAdProd
        //  Essa função tem o papel de informar o infAdProd
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    nItem = Número sequencial de itens atualmente acrescentados
        //                    infAdProd = Informação Adicional do Produto
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformainfAdProd(String path_file, int nItem, String infAdProd)
        {
            try
            {
                if (!validaNItem(nItem))
                {
                    return -443;
                }

                if (!validaInfAdProd(infAdProd))
                {
                    return -491;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element H01_det = CarregaDET(doc,(nItem-1));
                if (H01_det==null) return -443;

                if (namedItem(H01_det,"imposto", false)==null)
                {
                    InformaImposto(path_file, nItem, "");
                    doc = CarregaArquivo(path_file, e);

                    H01_det = (Element)((Element) doc.getDocumentElement().getFirstChild()).getElementsByTagName("det").item((nItem-1));
                }

                Element V01_infAdProd = doc.createElement("infAdProd");
                appendChild(V01_infAdProd,doc.createTextNode(infAdProd));


                if (namedItem(H01_det,  "infAdProd", false)==null)
                {
                    insertAfter(H01_det, V01_infAdProd, H01_det.getLastChild());
                }
                else
                {
                    replaceChild(H01_det,  V01_infAdProd,  namedItem(H01_det, "infAdProd", false));
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformaTotal
        //  Essa função tem o papel de informar o DescAcrEntr Total
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    vDescSubtot = Desconto sobre subtotal
        //                    vAcresSubtot = Acréscimo sobre subtotal
        //                    vCFeLei12741 = Valor aproximado de tributos sobre Venda Lei 12741
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformaTotal(String path_file, String vDescSubtot, String vAcresSubtot, String vCFeLei12741)
        {
            try
            {
                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element A01_infCFe = (Element) doc.getDocumentElement().getFirstChild();
                Element W01_total = doc.createElement("total");

                if (namedItem(A01_infCFe,  "total", false)==null)
                {
                    int _nItem = A01_infCFe.getElementsByTagName("det").getLength();
                    insertAfter(A01_infCFe, W01_total, A01_infCFe.getElementsByTagName("det").item(_nItem));
                }
                else
                {
                    replaceChild(A01_infCFe, W01_total, namedItem(A01_infCFe, "total", false));
                }

                if (!vDescSubtot.isEmpty() || !vAcresSubtot.isEmpty())
                {
                    Element W19_DescAcrEntr = doc.createElement("DescAcrEntr");
                    appendChild(W01_total,W19_DescAcrEntr);

                    if (!vDescSubtot.isEmpty())
                    {
                        if (!validaVDescSubtot(vDescSubtot))
                        {
                            return -501;
                        }

                        Element W20_vDescSubtot = doc.createElement("vDescSubtot");
                        appendChild(W20_vDescSubtot,doc.createTextNode(vDescSubtot));
                        appendChild(W19_DescAcrEntr,W20_vDescSubtot);
                    }
                    else if (!vAcresSubtot.isEmpty())
                    {
                        if (!validaVAcresSubtot(vAcresSubtot))
                        {
                            return -502 ;
                        }

                        Element W21_vAcresSubtot = doc.createElement("vAcresSubtot");
                        appendChild(W21_vAcresSubtot,doc.createTextNode(vAcresSubtot));
                        appendChild(W19_DescAcrEntr,W21_vAcresSubtot);
                    }
                }

                if (!vCFeLei12741.isEmpty())
                {
                    if (!validaVCFeLei12741(vCFeLei12741))
                    {
                        return -503;
                    }

                    Element W22_vCFeLei12741 = doc.createElement("vCFeLei12741");
                    appendChild(W22_vCFeLei12741,doc.createTextNode(vCFeLei12741));
                    appendChild(W01_total,W22_vCFeLei12741);
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - Informapgto
        //  Essa função tem o papel de informar o "MP"
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    cMP = Código do tipo de meio de pagamento
        //                    vMP = Valor do meio de pagamento
        //                    cAdmC = Credenciadora de cartão de crédito/débito. Dados desse campo devem ser informados conforme tabela de domínio.
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int Informapgto(String path_file, String cMP, String vMP, String cAdmC)
        {
            try {

                if (!validaCMP(cMP)) {
                    return -511;
                }

                if (!validaVMP(vMP)) {
                    return -512;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element A01_infCFe = (Element) doc.getDocumentElement().getFirstChild();
                Element WA01_pgto = null;

                if (namedItem(A01_infCFe, "pgto", false) == null) {
                    WA01_pgto = doc.createElement("pgto");
                    insertAfter(A01_infCFe, WA01_pgto, namedItem(A01_infCFe, "total", false));
                } else {
                    WA01_pgto = (Element) namedItem(A01_infCFe, "pgto", false);
                }

                NodeList nl = WA01_pgto.getElementsByTagName("MP");

                if (nl.getLength() >= 10) {
                    return -514;
                }

                Element WA02_MP = doc.createElement("MP");
                appendChild(WA01_pgto,WA02_MP);
                Element WA03_cMP = doc.createElement("cMP");
                appendChild(WA03_cMP,doc.createTextNode(cMP));
                appendChild(WA02_MP,WA03_cMP);
                Element WA04_vMP = doc.createElement("vMP");
                appendChild(WA04_vMP,doc.createTextNode(vMP));
                appendChild(WA02_MP,WA04_vMP);

                if (!cAdmC.isEmpty()) {
                    if (!validaCAdmC(cAdmC)) {
                        return -513;
                    }
                    Element WA05_cAdmC = doc.createElement("cAdmC");
                    appendChild(WA05_cAdmC,doc.createTextNode(cAdmC));
                    appendChild(WA02_MP,WA05_cAdmC);
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file)) {
                    return 0;
                } else {
                    return -391;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - InformainfAdic
        //  Essa função tem o papel de informar o "infAdic"
        //  Entrada de dados: path_file = caminho do arquivo cfe a ser lido
        //                    infCpl = Informações de interesse do Fisco
        //  Saída de dados:     0 = sucesso ou código de erro negativo
        @Override
        public int InformainfAdic(String path_file, String infCpl) {
            try {
                if (infCpl.length() > 5000) {
                    return -521;
                }

                RetornoPOS e = new RetornoPOS();
                Document doc = CarregaArquivo(path_file, e);
                if (doc == null) return e.getValor();

                Element A01_infCFe = (Element) doc.getDocumentElement().getFirstChild();
                removeChild(A01_infCFe,  namedItem(A01_infCFe, "infAdic", false));
                Element Z01_infAdic    = doc.createElement("infAdic");
                insertAfter(A01_infCFe, Z01_infAdic, A01_infCFe.getLastChild());

                if (!infCpl.isEmpty())
                {
                    Element Z02_infCpl = doc.createElement("infCpl");
                    appendChild(Z02_infCpl,doc.createTextNode(infCpl));
                    appendChild(Z01_infAdic,Z02_infCpl);
                }

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file)) {
                    return 0;
                } else {
                    return -391;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -9999;
            }
        }

        //  Função - Abre cupom fiscal de cancelamento ("Limpa" os arquivo xml)
        //  Entrada de dados: path = caminho onde o arquivo será criado
        //          chCanc  =   Chave de acesso do CF-e-SAT a ser cancelado
        //          CNPJ    =   CNPJ informado no grupo ide
        //          signAC  =   Assinatura / AC
        //          numeroCaixa =   Identificação atribuída pelo usuário do PDV, identificando a sequência de emissão do CF-e-SAT
        //  Saída de dados: 0 = sucesso ou código de erro negativo
        @Override
        public int AbreCupomCancelamento(String path_file, String chCanc, String CNPJ, String signAC, int numeroCaixa)
        {
            try
            {
                if (!(chCanc.length() == 47))
                {
                    return -401;
                }

                if (!chCanc.startsWith("CFe"))
                {
                    return -401;
                }

                if (!validaCNPJ(CNPJ))
                {
                    return -392;
                }

                if (!validaSignAC(signAC))
                {
                    return -394;
                }

                if (!validaNumeroCaixa(numeroCaixa))
                {
                    return -395;
                }

                Document doc = Utilidades.newDocument();
                Element cfe = doc.createElement("CFeCanc");
                appendChild(doc,cfe);

                Element A01_infCFe = doc.createElement("infCFe");
                appendChild(cfe,A01_infCFe);
                A01_infCFe.setAttribute("chCanc", chCanc);

                Element B01_ide = doc.createElement("ide");
                appendChild(A01_infCFe,B01_ide);

                Element B10_CNPJ = doc.createElement("CNPJ");
                appendChild(B10_CNPJ,doc.createTextNode(Utilidades.arg1(CNPJ,14,'0')));
                appendChild(B01_ide,B10_CNPJ);


                Element B11_signAC = doc.createElement("signAC");
                appendChild(B11_signAC,doc.createTextNode(signAC));
                appendChild(B01_ide,B11_signAC);

                Element B13_numeroCaixa = doc.createElement("numeroCaixa");
                appendChild(B13_numeroCaixa,doc.createTextNode(Utilidades.arg1(Integer.toString(numeroCaixa),3,'0')));
                appendChild(B01_ide,B13_numeroCaixa);

                Element C01_emit = doc.createElement("emit");
                appendChild(A01_infCFe,C01_emit);

                Element E01_dest = doc.createElement("dest");
                appendChild(A01_infCFe,E01_dest);

                Element W01_total = doc.createElement("total");
                appendChild(A01_infCFe,W01_total);

                String xml_content = doc2string(doc);
                if (SalvarArquivo(xml_content, path_file))
                {
                    return 0;
                }
                else
                {
                    return  -391;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -9999;
            }
        }

    // Função - Encerra o arquivo XML do cupom fiscal de venda
    //  Entrada de dados: path = caminho onde o arquivo será criado
    //                    codigo_ativacao_sat  = Código de ativação do SAT
    //  Saída de dados:   resposta do SAT, ou código de erro (-21 = resposta do SAT não é 08000, -391 = erro ao salvar o arquivo)
    @Override
    public String FechaCupomVenda(String path_file, String codigo_ativacao_sat)
    {
        return FechaCupom(path_file, codigo_ativacao_sat, 1);
    }

    //  Função - Encerra o arquivo XML do cupom fiscal de cancelamento
    //  Entrada de dados: path = caminho onde o arquivo será criado
    //                    codigo_ativacao_sat  = Código de ativação do SAT
    //  Saída de dados:   resposta do SAT, ou código de erro (-21 = resposta do SAT não é 08000, -391 = erro ao salvar o arquivo)
    @Override
    public String FechaCupomCancelamento(String path_file, String codigo_ativacao_sat)
    {
        return FechaCupom(path_file, codigo_ativacao_sat, 2);
    }

    //  Função - encerra o arquivo XML do cupom fiscal de venda ou cancelamento
    //  Entrada de dados: path = caminho onde o arquivo será criado
    //                    codigo_ativacao_sat  = Código de ativação do SAT
    //                    tipo  = 1 - cupom de venda
    //                            2 - cupom de cancelamento
    //  Saída de dados:   resposta do SAT, ou código de erro
    private String FechaCupom(String path_file, String codigo_ativacao_sat, int tipo)
    {
        String dadosXml = "";

        Log.i("Parametros: ", path_file);
        RetornoPOS e = new RetornoPOS();

        Document doc = CarregaArquivo(path_file, e);

        if (doc == null){
            return String.valueOf(e.getValor());
        }

        try{
            dadosXml = doc2string(doc);
        }catch (Exception exception){
            exception.printStackTrace();
        }

        String respConsultarSat = Sat.consultarSat(Sat.gerarNumeroSessao());
        String cod_RespConsultarSAT = "";
        int numero_sessao = Sat.gerarNumeroSessao();

        Log.d("Resposta Consultar SAT:", respConsultarSat);

        cod_RespConsultarSAT = Separe(respConsultarSat,1);
        if(cod_RespConsultarSAT.equals("08000")) {

            // Envio de cancelamento ou envio de cupom de venda

            String success_process = "";
            if (tipo == 1){
                dadosXml = Sat.enviarDadosVenda(numero_sessao, codigo_ativacao_sat, dadosXml);
                success_process = "06000";
            }
            else if(tipo == 2){
                int inicioChCanc = dadosXml.indexOf("chCanc");
                String atributoChCanc = dadosXml.substring(inicioChCanc,inicioChCanc+55);
                String chave= atributoChCanc.replace("chCanc=\"","");
                dadosXml = Sat.cancelarUltimaVenda(numero_sessao, codigo_ativacao_sat, chave, dadosXml);
                success_process = "07000";
            }
            else{
                Log.e("Retorno: ", String.valueOf(-9999));
                return String.valueOf(-9999);
            }

            Log.i("Resposta SAT: ", dadosXml);

            String cod_RespVendaOuCancelamento = "";
            String CFe_base64 = "";

            cod_RespVendaOuCancelamento = Separe(dadosXml, 1);
            if(cod_RespVendaOuCancelamento.equals(success_process)){

                CFe_base64 = Separe(dadosXml, 6);

                byte [] result = Base64.decode(CFe_base64, Base64.DEFAULT);

                if (!SalvarArquivo(new String(result), path_file)) {
                    Log.e("Retorno: ", String.valueOf(-391));
                    return String.valueOf(-391);
                }
            }

        }else{
            Log.e("Retorno: ", String.valueOf(-21));
            return String.valueOf(-21);
        }

        Log.i("Retorno Fecha Cupom: ", dadosXml);
            return dadosXml;

    }

    public String Separe(String texto, int indice) {

        String[] campos = texto.split("\\|");

        if ((campos.length - 1) < indice) {
            return texto;
        }

        return campos[indice];
    }
}
