package com.ixvaza.android.http;

import android.util.Log;
import android.util.Pair;

import com.ixvaza.android.contacts.CallerIdRecord;
import com.ixvaza.android.model.AppliedCredit;
import com.ixvaza.android.model.CallRateSet;
import com.ixvaza.android.model.CheckInResult;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.model.DalCountry;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.model.DalPurchase;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromoCredit;
import com.ixvaza.android.model.Promoted;
import com.ixvaza.android.model.PromotedStickers;
import com.ixvaza.android.model.RateTable;
import com.ixvaza.android.model.ReferralStats;
import com.ixvaza.android.model.ReferredUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the XML answers of the mobile query API.
 * <p>
 * Every answer is one {@code <response>} element. A refused request holds
 * {@code <error code="eCustNotFound" description="..."/>}; otherwise the children below depend on
 * the path. Values are attributes; flags are "t" or "f"; amounts are whole hundredths.
 * <ul>
 * <li>customer_login, customer_register: {@code <customer/>} and
 * {@code <account password realm sms_number min_version/>}, read as a DalAccount</li>
 * <li>customer_info, customer_edit, customer_set_timezone, caller_id_add, caller_id_confirm,
 * confirmation_code_sms, confirmation_code_call, sticker_purchase: {@code <customer uuid
 * contact_id email name country class number number_pending balance balance_pending purchased
 * referral_code next_checkin checkin_streak timezone conf_code/>}, a DalCustomer</li>
 * <li>call_rate: {@code <pots cc description e164 nsn formatted extension/>} and
 * {@code <rate type charge max_call_length error error_description/>}, a CallRateSet</li>
 * <li>call_history: {@code <call uuid began duration charge rate method term_class term_reason>}
 * with {@code <from/>} and {@code <to/>} phones ({@code kind="pots"} or {@code kind="soft"} with
 * source uri user), an ArrayList of DalCallDetails</li>
 * <li>callback_call: {@code <call uuid/>}, the uuid String</li>
 * <li>country_list: {@code <country name cc e164/>}, a SortedMap from name to DalCountry</li>
 * <li>rate_list: {@code <tier value/>} and {@code <rate cc description charge blocked/>}, a
 * RateTable whose map is keyed by cc</li>
 * <li>credit_history: {@code <credit amount applied_on description type sticker_set>} with one
 * child element telling what the entry stands for, read as its type details: {@code <promo/>} a
 * PromoCredit, {@code <incentive/>} a DalIncentive, {@code <stickerset/>} a DalStickerSet,
 * {@code <referred/>} a ReferredUser, {@code <call>} a DalCallDetails, {@code <purchase vendor
 * status/>} a DalPurchase; an ArrayList of AppliedCredit</li>
 * <li>promo_add: {@code <customer/>} and an optional {@code <stickerset/>}, a Pair</li>
 * <li>promo_history: {@code <promo id credits description applied_on sticker_set/>}, an
 * ArrayList of PromoCredit</li>
 * <li>check_in: {@code <checkin success next_checkin streak monthly_checkins monthly_earned>}
 * with {@code <incentive/>} children, a CheckInResult</li>
 * <li>incentive_list / incentive_info: {@code <incentive id type event description badge credit
 * goal progress expires sticker_set awarded message conditions hidden>} with an optional
 * {@code <stickerset/>}, an ArrayList of DalIncentive / one DalIncentive</li>
 * <li>referral_history: {@code <referrals attempted successful remaining limit credit_earned>}
 * with {@code <referred name call_complete msg_sent amount/>}, a ReferralStats</li>
 * <li>sticker_categories: {@code <category name/>}, an ArrayList of names</li>
 * <li>sticker_list: an optional {@code <promoted image_url sticker_set/>} and {@code <stickerset
 * id name author brief description copyright locale price owned new promotion hidden locked
 * incentive_id/>}, a PromotedStickers</li>
 * <li>sticker_info: {@code <stickerset/>}, a DalStickerSet</li>
 * <li>contact_add_by_number, contact_search_by_number: {@code <record number contact_id name
 * added/>}, a map from number to CallerIdRecord</li>
 * <li>send_file: {@code <file url/>}, the url String</li>
 * <li>call_hide, call_terminate, device_register, device_unregister: {@code <ok/>},
 * Boolean.TRUE</li>
 * </ul>
 */
public class ResponseParser {

    private static final String TAG = "ResponseParser";

    /**
     * Reads the body of an answered connection. Returns null when the body is not XML; a broken
     * connection throws.
     */
    public static Document parseDocument(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws here for an HTTP error status, so error bodies never reach the
        // parser.
        InputStream in = connection.getInputStream();
        try {
            // A new builder for each call, since a DocumentBuilder is not guaranteed to be safe to
            // share between threads.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The default factory is not namespace-aware, so tags are matched below by their names
            // as written.
            return builder.parse(in);
        } catch (SAXException e) {
            Log.e(TAG, "unreadable response: " + e.getMessage());
            return null;
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        } finally {
            try {
                // A failed close is ignored; the parse result or exception is already decided.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the object the callers of the path expect, a DalWebQuery.ServerError when the
     * server refused the request, or null when the answer does not hold what the path needs.
     */
    public static Object parseResponse(Document doc, String path) {
        Element root = doc.getDocumentElement();
        // Anything but a <response> root counts as unreadable.
        if (root == null || !"response".equals(root.getTagName())) {
            return null;
        }
        // The error is checked before any path, so a refused request of any path yields a
        // ServerError, never a partial object. Callers must test for it before casting.
        Element error = child(root, "error");
        if (error != null) {
            DalWebQuery.ServerError serverError = new DalWebQuery.ServerError();
            String code = error.getAttribute("code");
            // "SE_eCustNotFound" becomes "eCustNotFound", so both spellings compare equal.
            serverError.code = code.startsWith("SE_") ? code.substring(3) : code;
            serverError.description = error.getAttribute("description");
            return serverError;
        }

        if (path.equals(DalWebQuery.customerLogin) || path.equals(DalWebQuery.customerRegister)) {
            Element customer = child(root, "customer");
            Element accountElement = child(root, "account");
            // Both elements are required; with either missing the answer is null.
            if (customer == null || accountElement == null) {
                return null;
            }
            DalAccount account = new DalAccount(parseCustomer(customer));
            account.setPassword(attr(accountElement, "password"));
            account.setRealm(attr(accountElement, "realm"));
            account.setSmsNumber(attr(accountElement, "sms_number"));
            // A missing min_version reads as 0.
            account.setMinVersionCode(intAttr(accountElement, "min_version"));
            return account;
        }
        if (path.equals(DalWebQuery.customerInfo) || path.equals(DalWebQuery.customerEdit)
                || path.equals(DalWebQuery.customerSetTimezone) || path.equals(DalWebQuery.callerIdAdd)
                || path.equals(DalWebQuery.callerIdConfirm) || path.equals(DalWebQuery.confirmationCodeSms)
                || path.equals(DalWebQuery.confirmationCodeCall) || path.equals(DalWebQuery.stickerPurchase)) {
            Element customer = child(root, "customer");
            return (customer == null) ? null : parseCustomer(customer);
        }
        if (path.equals(DalWebQuery.callRate)) {
            CallRateSet rateSet = new CallRateSet();
            Element pots = child(root, "pots");
            if (pots != null) {
                // The pots element must not have kind="soft"; parsePhone would return a SoftPhone
                // and this cast would throw.
                rateSet.setPotsPhone((DalCallDetails.PotsPhone) parsePhone(pots));
            }
            for (Element rate : children(root, "rate")) {
                DalWebQuery.ServerError rateError = null;
                // A refused rate is still added with its error attached, so one set can mix usable
                // and refused rates. This code is kept as sent, without the "SE_" stripping.
                if (rate.hasAttribute("error")) {
                    rateError = new DalWebQuery.ServerError();
                    rateError.code = rate.getAttribute("error");
                    rateError.description = rate.getAttribute("error_description");
                }
                rateSet.addRate(new CallRateSet.CallRate(attr(rate, "type"), intAttr(rate, "charge"),
                        intAttr(rate, "max_call_length"), rateError));
            }
            return rateSet;
        }
        if (path.equals(DalWebQuery.callHistory)) {
            // A list of calls is never null; no <call> gives an empty list.
            ArrayList<DalCallDetails> calls = new ArrayList<DalCallDetails>();
            for (Element call : children(root, "call")) {
                calls.add(parseCall(call));
            }
            return calls;
        }
        if (path.equals(DalWebQuery.callbackCall)) {
            Element call = child(root, "call");
            // A missing or empty uuid gives null.
            return (call == null || call.getAttribute("uuid").length() == 0) ? null : call.getAttribute("uuid");
        }
        if (path.equals(DalWebQuery.countryList)) {
            // Sorted by country name; a repeated name keeps the last entry. A country without a
            // name makes put throw, since TreeMap takes no null key.
            TreeMap<String, DalCountry> countries = new TreeMap<String, DalCountry>();
            for (Element element : children(root, "country")) {
                DalCountry country = new DalCountry();
                country.setCountry(attr(element, "name"));
                country.setCc(attr(element, "cc"));
                country.setE164(attr(element, "e164"));
                countries.put(country.getCountry(), country);
            }
            return countries;
        }
        if (path.equals(DalWebQuery.rateList)) {
            List<Integer> tiers = new ArrayList<Integer>();
            for (Element tier : children(root, "tier")) {
                tiers.add(intAttr(tier, "value"));
            }
            // Sorted by key, with rates for the same key kept in document order.
            Map<String, List<DalRate>> rateMap = new TreeMap<String, List<DalRate>>();
            for (Element element : children(root, "rate")) {
                DalRate rate = new DalRate();
                rate.setCc(attr(element, "cc"));
                rate.setDescription(attr(element, "description"));
                rate.setCharge(intAttr(element, "charge"));
                rate.setBlocked(boolAttr(element, "blocked"));
                List<DalRate> countryRates = rateMap.get(rate.getCountryCode());
                if (countryRates == null) {
                    countryRates = new ArrayList<DalRate>();
                    rateMap.put(rate.getCountryCode(), countryRates);
                }
                countryRates.add(rate);
            }
            return new RateTable(tiers, rateMap);
        }
        if (path.equals(DalWebQuery.creditHistory)) {
            ArrayList<AppliedCredit> credits = new ArrayList<AppliedCredit>();
            for (Element element : children(root, "credit")) {
                AppliedCredit credit = new AppliedCredit();
                credit.setAmount(intAttr(element, "amount"));
                credit.setAppliedOn(attr(element, "applied_on"));
                credit.setDescription(attr(element, "description"));
                credit.setType(attr(element, "type"));
                // The details come from the credit's first child element; see parseCreditDetails.
                credit.setTypeDetails(parseCreditDetails(element));
                credit.setStickerSetId(attr(element, "sticker_set"));
                credits.add(credit);
            }
            return credits;
        }
        if (path.equals(DalWebQuery.promoAdd)) {
            Element customer = child(root, "customer");
            if (customer == null) {
                return null;
            }
            // The sticker set is optional; without one the Pair's second value is null.
            Element stickerSet = child(root, "stickerset");
            return new Pair<DalCustomer, DalStickerSet>(parseCustomer(customer),
                    (stickerSet == null) ? null : parseStickerSet(stickerSet));
        }
        if (path.equals(DalWebQuery.promoHistory)) {
            ArrayList<PromoCredit> promos = new ArrayList<PromoCredit>();
            for (Element element : children(root, "promo")) {
                promos.add(parsePromo(element));
            }
            return promos;
        }
        if (path.equals(DalWebQuery.checkIn)) {
            Element element = child(root, "checkin");
            if (element == null) {
                return null;
            }
            CheckInResult result = new CheckInResult();
            result.setSuccess(boolAttr(element, "success"));
            result.setNextCheckIn(longAttr(element, "next_checkin"));
            result.setCheckInStreak(intAttr(element, "streak"));
            result.setMonthlyCheckIns(intAttr(element, "monthly_checkins"));
            result.setMonthlyEarned(intAttr(element, "monthly_earned"));
            List<DalIncentive> incentives = new ArrayList<DalIncentive>();
            // Incentives are read from inside <checkin>, not from the root.
            for (Element incentive : children(element, "incentive")) {
                incentives.add(parseIncentive(incentive));
            }
            result.setCheckInIncentives(incentives);
            return result;
        }
        if (path.equals(DalWebQuery.incentiveList)) {
            ArrayList<DalIncentive> incentives = new ArrayList<DalIncentive>();
            for (Element element : children(root, "incentive")) {
                incentives.add(parseIncentive(element));
            }
            return incentives;
        }
        if (path.equals(DalWebQuery.incentiveInfo)) {
            Element element = child(root, "incentive");
            return (element == null) ? null : parseIncentive(element);
        }
        if (path.equals(DalWebQuery.referralHistory)) {
            Element element = child(root, "referrals");
            if (element == null) {
                return null;
            }
            ReferralStats stats = new ReferralStats();
            stats.setAttempted(intAttr(element, "attempted"));
            stats.setSuccessful(intAttr(element, "successful"));
            stats.setRemaining(intAttr(element, "remaining"));
            stats.setLimit(intAttr(element, "limit"));
            stats.setCreditEarned(intAttr(element, "credit_earned"));
            List<ReferredUser> referred = new ArrayList<ReferredUser>();
            // Referred users are read from inside <referrals>, not from the root.
            for (Element user : children(element, "referred")) {
                referred.add(parseReferred(user));
            }
            stats.setReferred(referred);
            return stats;
        }
        if (path.equals(DalWebQuery.stickerCategories)) {
            ArrayList<String> categories = new ArrayList<String>();
            for (Element element : children(root, "category")) {
                categories.add(attr(element, "name"));
            }
            return categories;
        }
        if (path.equals(DalWebQuery.stickerList)) {
            Promoted promoted = null;
            // Without <promoted>, the PromotedStickers holds null.
            Element promotedElement = child(root, "promoted");
            if (promotedElement != null) {
                promoted = new Promoted();
                promoted.setImageUrl(attr(promotedElement, "image_url"));
                promoted.setStickerSetId(attr(promotedElement, "sticker_set"));
            }
            List<DalStickerSet> sets = new ArrayList<DalStickerSet>();
            for (Element element : children(root, "stickerset")) {
                sets.add(parseStickerSet(element));
            }
            return new PromotedStickers(promoted, sets);
        }
        if (path.equals(DalWebQuery.stickerInfo)) {
            Element element = child(root, "stickerset");
            return (element == null) ? null : parseStickerSet(element);
        }
        if (path.equals(DalWebQuery.contactAddByNumber) || path.equals(DalWebQuery.contactSearchByNumber)) {
            // Keeps server order. A repeated number keeps its first position but holds the last
            // record.
            Map<String, CallerIdRecord> records = new LinkedHashMap<String, CallerIdRecord>();
            for (Element element : children(root, "record")) {
                CallerIdRecord record = new CallerIdRecord();
                record.setCallerId(attr(element, "number"));
                record.setContactId(attr(element, "contact_id"));
                record.setName(attr(element, "name"));
                record.setAdded(boolAttr(element, "added"));
                records.put(record.getCallerId(), record);
            }
            return records;
        }
        if (path.equals(DalWebQuery.QUERY_UPLOAD)) {
            Element file = child(root, "file");
            // A missing or empty url gives null.
            return (file == null || file.getAttribute("url").length() == 0) ? null : file.getAttribute("url");
        }
        if (path.equals(DalWebQuery.callHide) || path.equals(DalWebQuery.callTerminate)
                || path.equals(DalWebQuery.deviceRegister) || path.equals(DalWebQuery.deviceUnregister)) {
            // The answer is Boolean.TRUE with <ok/> and null without it, never FALSE.
            return (child(root, "ok") == null) ? null : Boolean.TRUE;
        }
        // An unknown path returns the same null as a malformed answer, so callers cannot tell them
        // apart.
        Log.e(TAG, "no reader for path " + path);
        return null;
    }

    /**
     * Missing attributes read as null strings and 0 numbers.
     */
    private static DalCustomer parseCustomer(Element element) {
        DalCustomer customer = new DalCustomer();
        customer.setUuid(attr(element, "uuid"));
        customer.setContactID(attr(element, "contact_id"));
        customer.setEmail(attr(element, "email"));
        customer.setName(attr(element, "name"));
        customer.setCountry(attr(element, "country"));
        customer.setCustomerClass(attr(element, "class"));
        customer.setNumber(attr(element, "number"));
        customer.setNumberPending(attr(element, "number_pending"));
        customer.setBalance(intAttr(element, "balance"));
        customer.setBalancePending(intAttr(element, "balance_pending"));
        customer.setPurchased(attr(element, "purchased"));
        customer.setReferralCode(attr(element, "referral_code"));
        customer.setNextCheckIn(longAttr(element, "next_checkin"));
        customer.setCheckInStreak(intAttr(element, "checkin_streak"));
        customer.setTimeZone(attr(element, "timezone"));
        customer.setConfCode(attr(element, "conf_code"));
        return customer;
    }

    private static DalCallDetails parseCall(Element call) {
        DalCallDetails details = new DalCallDetails();
        details.setUuid(attr(call, "uuid"));
        // Times and durations are read as long, not truncated to int.
        details.setBegan(longAttr(call, "began"));
        details.setDuration(longAttr(call, "duration"));
        details.setCharge(intAttr(call, "charge"));
        details.setRate(intAttr(call, "rate"));
        details.setMethod(attr(call, "method"));
        details.setTermClass(attr(call, "term_class"));
        details.setTermReason(attr(call, "term_reason"));
        Element from = child(call, "from");
        if (from != null) {
            details.setFromPhone(parsePhone(from));
        }
        Element to = child(call, "to");
        if (to != null) {
            details.setToPhone(parsePhone(to));
        }
        return details;
    }

    /** The type details of a credit_history entry, by the name of its first child element; null without one. */
    private static Object parseCreditDetails(Element credit) {
        // Non-element nodes such as whitespace are skipped. Only the first element decides; an
        // unknown tag gives null without looking further.
        for (Node node = credit.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            switch (element.getTagName()) {
                case "promo": return parsePromo(element);
                case "incentive": return parseIncentive(element);
                case "stickerset": return parseStickerSet(element);
                case "referred": return parseReferred(element);
                case "call": return parseCall(element);
                case "purchase": {
                    DalPurchase purchase = new DalPurchase();
                    purchase.setVendor(attr(element, "vendor"));
                    purchase.setStatus(attr(element, "status"));
                    return purchase;
                }
                default: return null;
            }
        }
        return null;
    }

    private static PromoCredit parsePromo(Element element) {
        PromoCredit promo = new PromoCredit();
        promo.setPromoId(attr(element, "id"));
        promo.setCredits(intAttr(element, "credits"));
        promo.setDescription(attr(element, "description"));
        promo.setAppliedOn(attr(element, "applied_on"));
        promo.setStickerSetId(attr(element, "sticker_set"));
        return promo;
    }

    private static ReferredUser parseReferred(Element user) {
        ReferredUser referredUser = new ReferredUser();
        referredUser.setName(attr(user, "name"));
        referredUser.setCallComplete(boolAttr(user, "call_complete"));
        referredUser.setMsgSent(boolAttr(user, "msg_sent"));
        referredUser.setAmountAwarded(intAttr(user, "amount"));
        return referredUser;
    }

    private static DalCallDetails.Phone parsePhone(Element element) {
        // Any kind other than "soft", including none, is read as a POTS phone.
        if ("soft".equals(element.getAttribute("kind"))) {
            DalCallDetails.SoftPhone phone = new DalCallDetails.SoftPhone();
            phone.setFormatted(attr(element, "formatted"));
            phone.setSource(attr(element, "source"));
            phone.setUri(attr(element, "uri"));
            phone.setUser(attr(element, "user"));
            return phone;
        }
        DalCallDetails.PotsPhone phone = new DalCallDetails.PotsPhone();
        phone.setFormatted(attr(element, "formatted"));
        phone.setCc(attr(element, "cc"));
        phone.setDescription(attr(element, "description"));
        phone.setE164Code(attr(element, "e164"));
        phone.setExtension(attr(element, "extension"));
        phone.setNsn(attr(element, "nsn"));
        return phone;
    }

    private static DalIncentive parseIncentive(Element element) {
        DalIncentive incentive = new DalIncentive();
        incentive.setId(intAttr(element, "id"));
        incentive.setType(attr(element, "type"));
        incentive.setEvent(attr(element, "event"));
        incentive.setDescription(attr(element, "description"));
        incentive.setBadge(attr(element, "badge"));
        incentive.setCredit(intAttr(element, "credit"));
        incentive.setGoal(intAttr(element, "goal"));
        incentive.setProgress(intAttr(element, "progress"));
        incentive.setExpires(attr(element, "expires"));
        incentive.setStickerSetId(attr(element, "sticker_set"));
        incentive.setAwarded(boolAttr(element, "awarded"));
        incentive.setMessage(attr(element, "message"));
        incentive.setConditions(attr(element, "conditions"));
        incentive.setHidden(boolAttr(element, "hidden"));
        // A nested sticker set may itself hold an incentive; nesting goes only as deep as the XML
        // does.
        Element stickerSet = child(element, "stickerset");
        if (stickerSet != null) {
            incentive.setStickerSet(parseStickerSet(stickerSet));
        }
        return incentive;
    }

    private static DalStickerSet parseStickerSet(Element element) {
        DalStickerSet set = new DalStickerSet();
        set.setId(attr(element, "id"));
        set.setName(attr(element, "name"));
        set.setAuthor(attr(element, "author"));
        set.setBrief(attr(element, "brief"));
        set.setDescription(attr(element, "description"));
        set.setCopyright(attr(element, "copyright"));
        set.setLocale(attr(element, "locale"));
        set.setPrice(intAttr(element, "price"));
        set.setOwned(boolAttr(element, "owned"));
        set.setNew(boolAttr(element, "new"));
        set.setPromotion(boolAttr(element, "promotion"));
        set.setHidden(boolAttr(element, "hidden"));
        // Without an incentive the id is -1, as StickerSetDetailsActivity reads it.
        set.setIncentiveId(element.hasAttribute("incentive_id") ? intAttr(element, "incentive_id") : -1);
        // Without the attribute, locked keeps the value a new DalStickerSet starts with.
        if (element.hasAttribute("locked")) {
            set.setLocked(boolAttr(element, "locked"));
        }
        Element incentive = child(element, "incentive");
        if (incentive != null) {
            set.setIncentive(parseIncentive(incentive));
        }
        return set;
    }

    /** The first child element with the name, or null. */
    private static Element child(Element parent, String name) {
        // Searches direct children only, not deeper descendants.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The child elements with the name, in document order. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** The attribute's value, or null when it is absent. */
    private static String attr(Element element, String name) {
        // Returns null rather than "", because DOM getAttribute returns "" for an absent
        // attribute.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static int intAttr(Element element, String name) {
        // The cast keeps the low 32 bits, so 4294967297 reads as 1.
        return (int) longAttr(element, name);
    }

    /** An absent or malformed number reads as 0. */
    private static long longAttr(Element element, String name) {
        try {
            // An absent attribute arrives as "", which fails to parse and gives 0. " 12 " reads as
            // 12 after trim; "1.5" reads as 0.
            return Long.parseLong(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean boolAttr(Element element, String name) {
        // Only exactly "t" is true; "true", "T" and absent are all false.
        return "t".equals(element.getAttribute(name));
    }
}
