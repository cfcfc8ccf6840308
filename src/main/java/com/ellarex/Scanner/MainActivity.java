package com.ellarex.Scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.altania.e1.Scanner.Scanner;

/**
 * Tela do leitor do M11, aberta por Scanner.getScanner(context) com startActivityForResult. Liga o
 * Scanner, dispara uma leitura e devolve o código lido a quem a abriu: RESULT_OK com o extra
 * "codigo". Fechada sem leitura, devolve RESULT_CANCELED.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aviso = new TextView(this);
        aviso.setText("Aguardando leitura do código...");
        setContentView(aviso);

        Scanner.init(this, new Scanner.OnScanListener() {
            @Override
            public void onScanResult(String codigo) {
                setResult(RESULT_OK, new Intent().putExtra("codigo", codigo));
                finish();
            }
        });
        Scanner.iniciaScanner();
    }

    @Override
    protected void onDestroy() {
        Scanner.desativaScanner();
        super.onDestroy();
    }
}
