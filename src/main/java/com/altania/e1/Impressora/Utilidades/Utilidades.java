package com.altania.e1.Impressora.Utilidades;

import com.altania.e1.Impressora.Config.dsImpressora;

/**
 * Utilitários estáticos do SDK: texto, números, log, USB e XML.
 */
public class Utilidades {

    // ---- texto, números, log, USB (impressora) ----

    /**
     * Converte o inteiro em um conjunto de bits: o bit i fica ligado quando o bit i do valor vale 1.
     * @return os 32 bits do valor
     */
    public static java.util.BitSet intToBits(int valor) {
        return java.util.BitSet.valueOf(new long[]{valor & 0xFFFFFFFFL});
    }

    /**
     * Trecho do texto a partir de pos com n caracteres; n negativo vai até o fim.
     * @return o trecho, ou "" se pos estiver além do fim
     */
    public static String mid(String texto, int pos, int n) {
        pos = Math.max(pos, 0);
        if (pos >= texto.length()) return "";
        return (n < 0 || pos + n >= texto.length()) ? texto.substring(pos) : texto.substring(pos, pos + n);
    }

    /**
     * Os n primeiros caracteres; n negativo ou maior que o texto devolve o texto todo.
     */
    public static String left(String texto, int n) {
        return (n < 0 || n >= texto.length()) ? texto : texto.substring(0, n);
    }

    /**
     * Os n últimos caracteres; n negativo ou maior que o texto devolve o texto todo.
     */
    public static String right(String texto, int n) {
        return (n < 0 || n >= texto.length()) ? texto : texto.substring(texto.length() - n);
    }

    /**
     * Insere trecho na posição pos. Uma posição além do fim completa o texto com espaços até ela;
     * uma negativa devolve o texto sem mudança.
     */
    public static String insert(String texto, int pos, String trecho) {
        if (pos < 0) return texto;
        if (pos > texto.length()) return leftJustified(texto, pos, ' ', false) + trecho;
        return texto.substring(0, pos) + trecho + texto.substring(pos);
    }

    /**
     * @return prefixo seguido do texto
     */
    public static String prepend(String texto, String prefixo) {
        return prefixo + texto;
    }

    /**
     * Completa o texto à direita com o caractere dado até a largura. Um texto mais largo fica como
     * está, ou é cortado na largura quando truncar.
     */
    public static String leftJustified(String texto, int largura, char preenchimento, boolean truncar) {
        if (texto.length() >= largura) return truncar ? left(texto, largura) : texto;
        return texto + preencher(largura - texto.length(), preenchimento);
    }

    /**
     * Completa o texto à esquerda com o caractere dado até a largura. Um texto mais largo fica como
     * está, ou guarda só os primeiros caracteres da largura quando truncar.
     */
    public static String rightJustified(String texto, int largura, char preenchimento, boolean truncar) {
        if (texto.length() >= largura) return truncar ? left(texto, largura) : texto;
        return preencher(largura - texto.length(), preenchimento) + texto;
    }

    private static String preencher(int n, char c) {
        char[] cs = new char[n];
        java.util.Arrays.fill(cs, c);
        return new String(cs);
    }

    /**
     * Troca o ponto decimal por vírgula e põe pontos de milhar, contando da direita e supondo duas
     * casas decimais: "1234567.89" dá "1.234.567,89". Null dá "".
     */
    public static String FormatarMoeda(String moeda) {
        if (moeda == null) return "";
        String s = moeda.replace('.', ',');
        if (s.length() > 6) s = insert(s, s.length() - 6, ".");
        if (s.length() > 10) s = insert(s, s.length() - 10, ".");
        return s;
    }

    /**
     * @return o valor com duas casas, ponto decimal e sem separador de milhar ("1234.50")
     */
    public static String numFmt(double valor) {
        return String.format(java.util.Locale.US, "%.2f", valor);
    }

    /**
     * Identifica uma impressora USB do SDK pelo VID/PID.
     * @return o modelo (nome em dsImpressora), ou null se o dispositivo não é uma delas ou é null
     */
    public static String isAltaniaPrinter(android.hardware.usb.UsbDevice dev) {
        if (dev == null) return null;
        for (dsImpressora.infoHW info : new dsImpressora().getImpressoras()) {
            if (info.VID != 0 && info.VID == dev.getVendorId() && info.PID == dev.getProductId()) return info.modelo;
        }
        return null;
    }

    /**
     * @return o registro de dsImpressora do modelo, ou null se o modelo não é suportado
     */
    public static dsImpressora.infoHW getPrinterInfo(String modelo) {
        for (dsImpressora.infoHW info : new dsImpressora().getImpressoras()) {
            if (info.modelo.equals(modelo)) return info;
        }
        return null;
    }

    /**
     * @return true se alguma interface do dispositivo é da classe impressora
     */
    public static boolean isPrinter(android.hardware.usb.UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            if (dev.getInterface(i).getInterfaceClass() == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }

    /**
     * @return true se o VID/PID do dispositivo são os do modelo; false se algum dos dois é null
     */
    public static boolean isCurrentPrinter(android.hardware.usb.UsbDevice dev, String modelo) {
        dsImpressora.infoHW info = getPrinterInfo(modelo);
        return dev != null && info != null && dev.getVendorId() == info.VID && dev.getProductId() == info.PID;
    }

    // ---- XML (ImplementacaoFactoryXMLSAT) ----

    /**
     * Cria um documento XML vazio, sem raiz.
     * @return o novo documento
     * @throws javax.xml.parsers.ParserConfigurationException se não houver parser
     */
    public static org.w3c.dom.Document newDocument() throws javax.xml.parsers.ParserConfigurationException {
        return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * Acrescenta o filho ao fim do pai; um filho nulo (grupo ausente) é ignorado.
     * @return o filho acrescentado, ou null
     */
    public static org.w3c.dom.Node appendChild(org.w3c.dom.Node pai, org.w3c.dom.Node filho) {
        return filho == null ? null : pai.appendChild(filho);
    }

    /**
     * Busca o primeiro filho direto do pai com o nome dado.
     * @param opcao todos os chamadores passam false; não muda a busca
     * @return o filho encontrado, ou null (nenhum nó é criado)
     */
    public static org.w3c.dom.Node namedItem(org.w3c.dom.Node pai, String nome, boolean opcao) {
        for (org.w3c.dom.Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(nome)) return n;
        }
        return null;
    }

    /**
     * Insere o novo nó logo depois da referência; sem referência, acrescenta-o ao fim do pai.
     * @return o nó inserido
     */
    public static org.w3c.dom.Node insertAfter(org.w3c.dom.Node pai, org.w3c.dom.Node novo, org.w3c.dom.Node ref) {
        if (ref == null) return pai.appendChild(novo);
        if (ref.getNextSibling() == novo) return novo;
        return pai.insertBefore(novo, ref.getNextSibling());
    }

    /**
     * Insere o novo nó antes da referência; sem referência, acrescenta-o ao fim do pai.
     * @return o nó inserido
     */
    public static org.w3c.dom.Node insertBefore(org.w3c.dom.Node pai, org.w3c.dom.Node novo, org.w3c.dom.Node ref) {
        return pai.insertBefore(novo, ref);
    }

    /**
     * Troca o nó antigo pelo novo; nada faz se forem o mesmo nó.
     * @return o nó antigo
     */
    public static org.w3c.dom.Node replaceChild(org.w3c.dom.Node pai, org.w3c.dom.Node novo, org.w3c.dom.Node antigo) {
        if (antigo == novo) return antigo;
        return pai.replaceChild(novo, antigo);
    }

    /**
     * Remove o filho do pai; um filho nulo (grupo ausente) é ignorado.
     * @return o filho removido, ou null
     */
    public static org.w3c.dom.Node removeChild(org.w3c.dom.Node pai, org.w3c.dom.Node filho) {
        return filho == null ? null : pai.removeChild(filho);
    }

    /**
     * Alinha o texto à direita, completando-o à esquerda com o caractere dado até a largura.
     * @return o texto completado
     */
    public static String arg1(String texto, int largura, char preenchimento) {
        return rightJustified(texto, largura, preenchimento, false);
    }

    /**
     * Converte o documento em texto, sem declaração própria (a instrução xml do documento é escrita
     * quando existe), sem indentação e com atributos na forma nome="valor".
     * @return o XML em texto
     * @throws javax.xml.transform.TransformerException se a conversão falhar
     */
    public static String doc2string(org.w3c.dom.Document doc) throws javax.xml.transform.TransformerException {
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
        java.io.StringWriter sw = new java.io.StringWriter();
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw));
        return sw.toString();
    }

    // ---- bitmaps e log de pagamento (Core/Utils, Pagamento/Utils) ----

    /**
     * Lado do QRCode em pixels: módulos do QRCode dos dados (correção L, UTF-8) vezes o tamanho.
     * @param tamanho pixels por módulo
     * @throws com.google.zxing.WriterException se os dados não cabem num QRCode
     */
    public static int tam2px(int tamanho, String dados) throws com.google.zxing.WriterException {
        java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.EncodeHintType.class);
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
        return tamanho * com.google.zxing.qrcode.encoder.Encoder.encode(dados,
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.L, hints).getMatrix().getWidth();
    }

    /**
     * Largura do código de barras em pixels: módulos do Code 128 dos dados (sem o prefixo "{A",
     * "{B" ou "{C") vezes a largura do módulo.
     * @param largura pixels por módulo
     */
    public static int larg2px(int largura, String dados) {
        return largura * new com.google.zxing.oned.Code128Writer().encode(dados).length;
    }

    /** Registra a entrada na função. */
    public static void logarEntrada(String tag, String funcao) {
        android.util.Log.d(tag, "Entrando na Função: " + funcao);
    }

    /** Registra os parâmetros recebidos. */
    public static void logarParametros(String tag, String... parametros) {
        android.util.Log.d(tag, "Parâmetros: " + String.join(" |", parametros));
    }

    /** Registra os valores retornados. */
    public static void logarRetornos(String tag, String... retornos) {
        android.util.Log.d(tag, "Retorno: " + String.join(" |", retornos));
    }

    /** Registra a saída da função. */
    public static void logarSaida(String tag, String funcao) {
        android.util.Log.d(tag, "Saindo da Função: " + funcao);
    }
}
