/*
 * A fragment that carries a name, read back through the dispatcher's id 0.
 */
package io.nekohasekai.sagernet.ui;

import androidx.fragment.app.Fragment;

public class NamedFragment extends Fragment {
    private final String name;

    public NamedFragment() {
        this("");
    }

    public NamedFragment(String name) {
        this.name = name;
    }

    public static String nameOf(NamedFragment fragment) {
        return fragment.name;
    }
}
