/*
 * Main activity for the app; it adds nothing to MainActivity and only passes onCreate through.
 */
package no.fenreza.poseidon;

import android.os.Bundle;

import no.fenreza.android.app.system.MainActivity;

/**
 * The PoseidonAct extends MainActivity, without customization.
 */
public class PoseidonAct extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
