/*
 * Empty androidx Fragment subclass that other fragments here extend.
 */
package app.overscroll;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {


    /**
     * Public no-arg constructor lets Android re-create the fragment.
     */
    public BaseFragment(){}
}
