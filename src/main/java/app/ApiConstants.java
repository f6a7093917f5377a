package app;

/**
 * Every address the app talks to. The base points at the shop server stand-in on this machine;
 * its port is the one setting (system property "bcvegcart.port", default 8089). Every request
 * path is appended to BASE_URL as it is, so BASE_URL ends with "/" and paths have none in front.
 */
public class ApiConstants {

    public static final String host = "127.0.0.1";
    public static final String BASE_URL = "http://" + host + ":" + System.getProperty("bcvegcart.port", "8089") + "/";
    public static final String IMAGE_BASE_URL = BASE_URL + "images/";

    public static final String MAP_API_KEY = "bcvegcart-map-key";
    public static final String apiKey = MAP_API_KEY;
    public static final String EXTRA_VALUE = "bcvegcart";

    // login
    public static final String RESEND_OTP = "resend_otp";
    public static final String LOGIN = "login";
    public static final String VERIFY_OTP = "verify_otp";

    // catalogue
    public static final String ENDPOINT_PATH = "home";
    public static final String listPath = "warehouses";
    public static final String SHOPS_PATH = "shops";
    public static final String SHOP_ITEMS = "shop_items";
    public static final String ITEMS_URL = "category_items";

    // shop cart
    public static final String DELIVERY_INFO = "shop_delivery_check";
    public static final String APPLY_COUPON = "shop_apply_coupon";
    public static final String PLACE_ORDER = "shop_place_order";

    // category cart
    public static final String ORDER_URL = "category_place_order";
    public static final String placeOrderPath = "place_order";
    public static final String deliveryCheckPath = "delivery_check";
    public static final String couponPath = "apply_coupon";

    // orders and payment
    public static final String USER_ORDERS = "orders";
    public static final String CANCEL_ORDER_PATH = "cancel_order";
    public static final String CANCEL_ENDPOINT = "shop_cancel_order";
    public static final String UPDATE_ENDPOINT = "order_status";
    public static final String PAYMENT_INFO = "payment_info";
    public static final String PAYMENT_STATUS = "payment_status";

    // contact and profile
    public static final String CONTACT_ENDPOINT = "contact";
    public static final String REFERRAL_INFO = "referral_info";
    public static final String UPDATE_PROFILE_IMAGE = "profile_image";
    public static final String UPDATE_PROFILE = "update_profile";
}
