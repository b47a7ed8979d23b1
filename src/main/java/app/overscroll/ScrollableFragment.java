/*
 * Empty layer between BaseFragment and OverScrollFragment, adding only a no-arg constructor.
 */
package app.overscroll;

public class ScrollableFragment extends BaseFragment {

    public ScrollableFragment(){}

}
