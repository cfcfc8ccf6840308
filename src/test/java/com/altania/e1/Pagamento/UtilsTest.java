/*
 * Checks the JSON helpers and validators of Utils under Robolectric. The three informar methods
 * are chained, each taking the JSON text returned by the previous one, so the first test shows
 * that each step adds its key while the earlier keys, such as valor, survive. Text that is not
 * JSON comes back unchanged from each of the three.
 */
package com.altania.e1.Pagamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void informaIdentificadorPdvECupomNaSaidaDaTransacao() throws Exception {
        // Each call receives the previous call's output, so a key dropped in any step would make a
        // later getString throw.
        String saida = Utils.informarIdentificadorSaidaTransacao("{\"valor\":\"10,00\"}", "123456");
        saida = Utils.informarPdvSaidaTransacao(saida, "PDV01");
        saida = Utils.informarCupomFiscal(saida, true);

        JSONObject json = new JSONObject(saida);
        assertEquals("10,00", json.getString("valor"));
        assertEquals("123456", json.getString("identificadorTransacaoAutomacao"));
        assertEquals("PDV01", json.getString("e1_pdv"));
        assertTrue(json.getBoolean("e1_cupom_fiscal"));
    }

    @Test
    public void identificadorSoEntraQuandoAusenteOuVazio() throws Exception {
        // An identifier that is already present and non-empty wins over the one passed in.
        String comId = "{\"identificadorTransacaoAutomacao\":\"777\"}";
        assertEquals("777", new JSONObject(Utils.informarIdentificadorSaidaTransacao(comId, "123"))
                .getString("identificadorTransacaoAutomacao"));
        // An empty string counts as absent and is replaced by 123.
        String vazio = "{\"identificadorTransacaoAutomacao\":\"\"}";
        assertEquals("123", new JSONObject(Utils.informarIdentificadorSaidaTransacao(vazio, "123"))
                .getString("identificadorTransacaoAutomacao"));
        // texto que não é JSON volta como veio
        assertEquals("nao-json", Utils.informarIdentificadorSaidaTransacao("nao-json", "123"));
        assertEquals("nao-json", Utils.informarPdvSaidaTransacao("nao-json", "1"));
        assertEquals("nao-json", Utils.informarCupomFiscal("nao-json", false));
    }

    @Test
    public void validadores() {
        // The accepted range is 0 to 999999 inclusive: both ends pass, while -1 and 1000000 just
        // outside them fail.
        assertTrue(Utils.isIdTransacaoValid(0));
        assertTrue(Utils.isIdTransacaoValid(999999));
        assertFalse(Utils.isIdTransacaoValid(-1));
        assertFalse(Utils.isIdTransacaoValid(1000000));

        assertTrue(Utils.isNumeric("0123456789"));
        assertFalse(Utils.isNumeric("12a"));
        // An empty string fails every character validator here, not only isNumeric.
        assertFalse(Utils.isNumeric(""));

        assertTrue(Utils.isAlphaNumeric("az09AZ"));
        assertFalse(Utils.isAlphaNumeric("a-b"));
        // In ASCII, '[' lies between 'Z' and 'a', so this shows that the check does not accept
        // that whole span of characters.
        assertFalse(Utils.isAlphaNumeric("a[b"));
        assertFalse(Utils.isAlphaNumeric(""));

        assertTrue(Utils.isHex("09afAF"));
        // All three characters of "abc" are hex letters, yet it fails, unlike the six-character
        // "09afAF".
        assertFalse(Utils.isHex("abc"));
        assertFalse(Utils.isHex("0g"));
        assertFalse(Utils.isHex(""));
    }

    @Test
    public void sha256hexEmMinusculas() throws Exception {
        // The expected value is 64 lowercase hex characters, one pair for each of the digest's 32
        // bytes, so an uppercase result would fail assertEquals.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.sha256hex("abc"));
    }
}
