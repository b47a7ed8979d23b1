/*
 * Checks promo and referral codes through CodeProvider, and the PromotionManager profile, against
 * a local TaxiServer with the promo code SPRING15 worth 15. refusal turns a failed call into its
 * HTTP status, and fails the test if the service accepts the code. The tests cover a code applied
 * once, a single referral per client that cannot be its own, and a session restricted after a 401.
 */
package codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static server.SignedIn.await;

import com.google.gson.JsonArray;

import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import client.ClientManager;
import promotion.PromotionManager;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import server.SignedIn;
import server.TaxiServer;
import session.SessionManager;

/** Promo and referral code checks through CodeProvider, and the promotion profile, against the taxi service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CodeCheckTest {

    private TaxiServer server;
    private final CodeProvider codes = CodeProvider.getInstance();
    private final PromotionManager promotions = PromotionManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        server.misc.addPromoCode("SPRING15", 15);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int refusal(Object source) throws Throwable {
        try {
            await(source);
        } catch (ServerApi.ApiException e) {
            return e.status;
        }
        fail("the service took the code");
        return 0;
    }

    @Test
    public void aPromoCodeIsAppliedOnceAndKept() throws Throwable {
        int clientId = SignedIn.signIn(server, "79001112233").getId();
        promotions.startCodeCheck();
        // An unknown code is refused with 404, and nothing is applied or left applying.
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, refusal(codes.checkCode("WINTER99")));
        assertFalse(promotions.isApplying());
        assertNull(codes.getAppliedCode());

        // The lower-case form is accepted, and the applied code is kept as typed.
        CodeResponse response = (CodeResponse) await(codes.checkCode("spring15"));
        assertEquals(CodeResponse.PROMO, response.getKind());
        assertEquals("spring15", codes.getAppliedCode());
        assertFalse(codes.isReferralUsed());
        JsonArray kept = (JsonArray) await(codes.loadPromoCodes(clientId));
        assertEquals(15, kept.get(0).getAsJsonObject().get("discount").getAsInt());

        // Sending the same code again in upper case is refused with 409, and the code applied
        // earlier stays.
        assertEquals(HttpURLConnection.HTTP_CONFLICT, refusal(codes.checkCode("SPRING15")));
        assertEquals("spring15", codes.getAppliedCode());
    }

    @Test
    public void aClientUsesOneReferralCodeAndNotItsOwn() throws Throwable {
        String friendsCode = SignedIn.signIn(server, "79001112233").getRefCodeForSharing();
        // Signing in a second client makes it the current one, so friendsCode belongs to another
        // client.
        String ownCode = SignedIn.signIn(server, "79004445566").getRefCodeForSharing();
        await(promotions.refreshProfile());
        assertTrue(promotions.getReferralSettings().isEnabled());

        assertEquals(HttpURLConnection.HTTP_CONFLICT, refusal(codes.checkCode(ownCode)));
        assertEquals(CodeResponse.REFERRAL, ((CodeResponse) await(codes.checkCode(friendsCode))).getKind());
        assertTrue(codes.isReferralUsed());
        // After one referral is used, the client's own referral code is refused with 409 as well.
        assertEquals(HttpURLConnection.HTTP_CONFLICT, refusal(codes.checkCode(promotions.getReferralSettings().getCode())));

        assertTrue((Boolean) await(promotions.observeChanges()));
        assertFalse(promotions.getReferralSettings().isEnabled());
        // The friend's code is stored on the client as the code it came from, and referrals are
        // switched off.
        assertEquals(friendsCode, ClientManager.getInstance().getClientInfo().getRefCodeFromUsers());
        assertFalse(promotions.isPromoFlagSet());
        await(codes.checkCode("SPRING15"));
        // The promo flag is set only after a promo code is applied on top of the referral.
        assertTrue((Boolean) await(promotions.observeChanges()));
        assertTrue(promotions.isPromoFlagSet());
    }

    @Test
    public void aRefusedTokenRestrictsTheSession() throws Throwable {
        SignedIn.signIn(server, "79001112233");
        // Keeps the client but swaps in a token the server never issued, so refreshProfile gets
        // 401, which marks reauthorization as needed and restricts the session.
        ClientManager.getInstance().setClient(ClientManager.getInstance().getClientInfo(), "stale-token");
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, refusal(promotions.refreshProfile()));
        assertTrue(promotions.needsReauthorization());
        assertTrue(SessionManager.getInstance().isRestricted());
    }
}
