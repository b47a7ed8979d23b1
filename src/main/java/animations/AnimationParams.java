package animations;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** What the order screen's panel animations need to know about the screen at the moment they start. */
public class AnimationParams {

    public ViewGroup rootLayout;
    public ViewGroup mapContainer;
    public ViewGroup interceptLayout;
    public ViewGroup bottomContainer;
    public View topView;
    /** The touch that started the animation, or null. */
    public MotionEvent motionEvent;
    public View orderContentView;
    public View statusView;
    public boolean hasCreatedOrder;
    public boolean crewSelected;
    /** The panel that fades while the others move. */
    public View alphaView;
    /** The order's state as the service names it, or null. */
    public String orderState;
    public int panelHeight;
    public int panelTop;
    /** The bottom container's visibility when the animation starts. */
    public int bottomContainerState;
    public boolean compactMode;
    public boolean expanded;
    public boolean routeShown;
    public boolean auctionEnabled;
    public boolean priorOrder;
    public boolean uiEnabled;
    public int extraOffset;
    public boolean preliminaryMode;
    public boolean auctionExpanded;
    public boolean paymentStarted;
    public boolean auctionCollapsed;
}
