/*
 * Stand-in do driver do SAT (br.com.altania.Sat), que nenhum repositório serve. Não é o aparelho nem a SEFAZ:
 * recebe o que ImplementacaoFactoryXMLSAT envia e responde no formato separado por "|" que ela lê
 * (sessão|código|...|CF-e em Base64 no campo 6|...), calculando a resposta a partir da entrada:
 * confere o código de ativação (8 a 32 caracteres) e o XML, e devolve o CF-e recebido com a chave de acesso
 * (Id = "CFe" + 44 dígitos, dígito verificador módulo 11) gerada pelo próprio stand-in (UF 35, série 900000001).
 */
package br.com.altania;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sat {
    private static int sessao = 0;
    private static int numeroCFe = 0;

    public static synchronized int gerarNumeroSessao() {
        sessao = sessao % 999999 + 1;
        return sessao;
    }

    public static String consultarSat(int numeroSessao) {
        return numeroSessao + "|08000|SAT em operação||";
    }

    public static String enviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVendaXml) {
        Matcher cnpj = Pattern.compile("<emit><CNPJ>(\\d{14})</CNPJ>").matcher(dadosVendaXml);
        return responde(numeroSessao, "06", codigoAtivacao, dadosVendaXml.contains("<CFe>") && cnpj.find() ? cnpj.group(1) : null, dadosVendaXml);
    }

    public static String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamentoXml) {
        boolean valido = chave.matches("CFe\\d{44}") && dadosCancelamentoXml.contains("<CFeCanc>");
        return responde(numeroSessao, "07", codigoAtivacao, valido ? chave.substring(9, 23) : null, dadosCancelamentoXml);
    }

    // Resposta de venda ("06") ou de cancelamento ("07"): xx000 com o CF-e, xx001 código de ativação inválido,
    // xx010 (venda) / xx007 (cancelamento) erro de validação do conteúdo
    private static String responde(int numeroSessao, String tipo, String codigoAtivacao, String cnpj, String xml) {
        if (codigoAtivacao == null || codigoAtivacao.length() < 8 || codigoAtivacao.length() > 32)
            return numeroSessao + "|" + tipo + "001|0000|Código de ativação inválido||";
        if (cnpj == null)
            return numeroSessao + "|" + tipo + (tipo.equals("06") ? "010" : "007") + "|0000|Erro de validação do conteúdo||";
        Date agora = new Date();
        String chave = chave(cnpj, agora, numeroSessao);
        String cfe = xml.replaceFirst("<infCFe", "<infCFe Id=\"" + chave + "\"");
        String base64 = Base64.getEncoder().encodeToString(cfe.getBytes(StandardCharsets.UTF_8));
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(agora);
        return numeroSessao + "|" + tipo + "000|0000|" + (tipo.equals("06") ? "Emitido com sucesso" : "Cupom cancelado com sucesso")
                + "|||" + base64 + "|" + timeStamp + "|" + chave;
    }

    // Chave de acesso: cUF + AAMM + CNPJ + modelo 59 + série do SAT + nCFe + cNF + dígito verificador
    private static synchronized String chave(String cnpj, Date data, int numeroSessao) {
        numeroCFe = numeroCFe % 999999 + 1;
        String base = "35" + new SimpleDateFormat("yyMM", Locale.ROOT).format(data) + cnpj + "59" + "900000001"
                + String.format(Locale.ROOT, "%06d%06d", numeroCFe, numeroSessao);
        int soma = 0;
        for (int i = base.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1)
            soma += (base.charAt(i) - '0') * peso;
        int dv = 11 - soma % 11;
        return "CFe" + base + (dv >= 10 ? 0 : dv);
    }
}
