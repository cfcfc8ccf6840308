package com.galvedex.library;

import java.lang.reflect.Method;

/**
 * Stand-in: substitui o leitor de propriedades do sistema do fabricante, que nenhum repositório
 * serve. Lê de verdade as propriedades do Android (android.os.SystemProperties, por reflexão,
 * pois é API oculta); uma propriedade ausente ou ilegível vale "".
 */
public final class SystemPropManager {

    private SystemPropManager() {
    }

    /** @return a marca do aparelho (ro.product.brand) */
    public static String getBrand() {
        return get("ro.product.brand");
    }

    /** @return o número de série (ro.serialno) */
    public static String getSn() {
        return get("ro.serialno");
    }

    /** @return o modelo do aparelho (ro.product.model) */
    public static String getModel() {
        return get("ro.product.model");
    }

    private static String get(String chave) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            Object valor = get.invoke(null, chave, "");
            return valor == null ? "" : (String) valor;
        } catch (Exception e) {
            return "";
        }
    }
}
