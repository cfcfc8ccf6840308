/*
 * Static helpers for a payment flow: logging pass-throughs to Utilidades, edits to a transaction
 * output JSON string, character checks on input strings, and a SHA-256 hex digest. Each JSON
 * helper parses the string, sets one key and serializes it again, and on a parse error it returns
 * its input unchanged, so the helpers can be chained in any order. No method keeps state between
 * calls.
 */
package com.altania.e1.Pagamento;

import android.util.Log;

import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	public static final String TAG = "Utils";
	/**
	 * JSON key that informarIdentificadorSaidaTransacao fills in only when it is missing or empty.
	 */
	public static final String EXTRA_KEY_ID_TRANSACAO = "identificadorTransacaoAutomacao";
	public static final String EXTRA_KEY_CUPOM_FISCAL = "e1_cupom_fiscal";
	public static final String EXTRA_KEY_PDV = "e1_pdv";

	/**
	 * The four logging methods only forward the tag and values to Utilidades, so log format is
	 * decided there.
	 */
	public static void logarEntrada(final String Tag, final String __func__) { Utilidades.logarEntrada(Tag, __func__); }
	public static void logarParametros(final String Tag, final String... parametros) { Utilidades.logarParametros(Tag, parametros); }
	public static void logarRetornos(final String Tag, final String... retornos) { Utilidades.logarRetornos(Tag, retornos); }

	public static void logarSaida(final String Tag, final String __func__) { Utilidades.logarSaida(Tag, __func__); }

	/**
	 * Removes every dot and comma, for example "1.234,56" becomes "123456"; a null value throws
	 * NullPointerException at the first contains call.
	 */
	public static String retiraPontoVirgula(String valor)
	{
		if(valor.contains("."))
		{
			valor = valor.replace(".","");
		}
		if(valor.contains(","))
		{
			valor = valor.replace(",","");
		}

		return valor;
	}

	public static String informarIdentificadorSaidaTransacao(String saidaTransacao, String identificadorTransacao)
	{
		try
		{
			JSONObject saidaTransacaoJson = new JSONObject(saidaTransacao);
			// An identifier already present with non-empty text is kept, so the caller's value
			// only fills a gap and never overwrites it.
			if(!saidaTransacaoJson.has(EXTRA_KEY_ID_TRANSACAO) || saidaTransacaoJson.get(EXTRA_KEY_ID_TRANSACAO).toString().isEmpty())
			{
				saidaTransacaoJson.put(EXTRA_KEY_ID_TRANSACAO, identificadorTransacao);
			}

			return saidaTransacaoJson.toString();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, String.format("Erro ao informar identificador na saidaTransacao: %s", e.getMessage()));
		}

		// Reached only after a JSONException, so invalid JSON comes back exactly as it was passed.
		return saidaTransacao;
	}

	public static String informarPdvSaidaTransacao(String saidaTransacao, String pdv)
	{
		try
		{
			JSONObject saidaTransacaoJson = new JSONObject(saidaTransacao);
			// Unlike the identifier, the PDV is always written and replaces any earlier value.
			saidaTransacaoJson.put(EXTRA_KEY_PDV, pdv);
			return saidaTransacaoJson.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, String.format("Erro ao informar PDV na saidaTransacao: %s", e.getMessage()));
		}

		return saidaTransacao;
	}

	public static String informarCupomFiscal(String saidaTransacao, boolean cupomFiscal)
	{
		try
		{
			JSONObject saidaTransacaoJson = new JSONObject(saidaTransacao);
			// Stored as a JSON boolean, so the output reads true or false without quotes.
			saidaTransacaoJson.put(EXTRA_KEY_CUPOM_FISCAL, cupomFiscal);
			return saidaTransacaoJson.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, String.format("Erro ao informar cupomFiscal na saidaTransacao: %s", e.getMessage()));
		}

		return saidaTransacao;
	}

	/**
	 * Accepts 0 through 999999 inclusive, at most six decimal digits; -1 and 1000000 both return
	 * false.
	 */
	public static boolean isIdTransacaoValid(int idTransacao) { return (((idTransacao >= 0) && (idTransacao <= 999999)) ? true : false); }

	// Check if input string is a numerical value
	public static boolean isNumeric(final String str)
	{
		// Store the length of the string
		final int length = str.length();

		// Iterate over the string
		for (int i = 0; i < length; i++)
		{
			// Check if the current character is a digit
			if ((str.charAt(i) < '0') ||
				(str.charAt(i) > '9'))
			{
				return false;
			}
		}

		// The loop cannot reject an empty string, so this length check is what makes "" return
		// false.
		return ((length > 0) ? true : false);
	}

	/**
	 * Only ASCII letters and digits pass; "ab12" is true, while "a-b" or an accented letter is
	 * false, and "" is false.
	 */
	public static boolean isAlphaNumeric(final String str)
	{
		// Store the length of the string
		final int length = str.length();

		// Iterate over the string
		for (int i = 0; i < length; i++)
		{
			// Check if the current character is alphanumeric (digit or letter)
			if ((str.charAt(i) < '0') ||
				((str.charAt(i) > '9') && (str.charAt(i) < 'A')) ||
				((str.charAt(i) > 'Z') && (str.charAt(i) < 'a')) ||
				(str.charAt(i) > 'z'))
			{
				return false;
			}
		}

		return ((length > 0) ? true : false);
	}

	// Check if input string is a hexadecimal value (characters 0-9, A-F and/or a-f)
	public static boolean isHex(final String str)
	{
		// Store the length of the string
		final int length = str.length();

		// At least 2 characters in length and evenly divisible by 2
		if ((length > 0) && ((length % 2 )== 0))
		{
			// Iterate over the string
			for (int i = 0; i < length; i++)
			{
				// Check if the current character is a hexadecimal digit
				if (!((str.charAt(i) >= '0') && (str.charAt(i) <= '9')) &&
					!((str.charAt(i) >= 'A') && (str.charAt(i) <= 'F')) &&
					!((str.charAt(i) >= 'a') && (str.charAt(i) <= 'f')))
				{
					return false;
				}
			}

			// For example "0aFf" returns true, while "abc" fails the even-length check and "0g"
			// fails the character check.
			return true;
		}

		return false;
	}

	/**
	 * Hashes the UTF-8 bytes of the string; the 32-byte digest becomes 64 lowercase hex
	 * characters.
	 */
	public static String sha256hex(final String str) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] encodedString = md.digest(str.getBytes(StandardCharsets.UTF_8));

		StringBuilder hexEncodedString = new StringBuilder(encodedString.length * 2);

		for (byte b : encodedString)
		{
			// Masking with 0xff turns a negative byte into 0..255, so byte -1 gives "ff" instead
			// of a sign-extended value.
			String hex = Integer.toHexString(0xff & b);

			// A value below 16 gives one digit, for example 0x0a gives "a", so a leading zero
			// keeps every byte at two characters.
			if (hex.length() == 1)
			{
				hexEncodedString.append('0');
			}

			hexEncodedString.append(hex);
		}

		return hexEncodedString.toString();
	}
}
