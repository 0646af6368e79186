package androidx.tracing;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;
import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.net.Uri;

import java.util.List;

/**
 * Each helper touches exactly one android.adservices type, so call one only where that API exists
 * on the device; otherwise resolving the type throws NoClassDefFoundError.
 */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static /* synthetic */ AdData.Builder m_3() {
        return new AdData.Builder();
    }

    public static /* synthetic */ CustomAudience.Builder m_4() {
        return new CustomAudience.Builder();
    }

    public static /* synthetic */ void m_14() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ JoinCustomAudienceRequest.Builder m_5() {
        return new JoinCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ LeaveCustomAudienceRequest.Builder m_6() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    /**
     * Returns the class literal itself, not an instance, so no service is looked up here.
     */
    public static /* synthetic */ Class m$3() {
        return TopicsManager.class;
    }

    public static /* synthetic */ TrustedBiddingData.Builder m_7() {
        return new TrustedBiddingData.Builder();
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3_2() {
    }

    public static /* synthetic */ DeletionRequest.Builder m_8() {
        return new DeletionRequest.Builder();
    }

    public static /* synthetic */ WebSourceParams.Builder m(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    /**
     * Both the list and the Uri go straight to the builder constructor, with no null or empty
     * check here.
     */
    public static /* synthetic */ WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    public static /* synthetic */ WebTriggerParams.Builder m_9(Uri uri) {
        return new WebTriggerParams.Builder(uri);
    }

    public static /* synthetic */ WebTriggerRegistrationRequest.Builder m_10(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static /* synthetic */ GetTopicsRequest.Builder m_11() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * A plain cast: null passes through as null, and an object of any other type throws
     * ClassCastException. The same holds for the two casts below.
     */
    public static /* synthetic */ GetTopicsResponse m(Object obj) {
        return (GetTopicsResponse) obj;
    }

    public static /* synthetic */ Topic m_12(Object obj) {
        return (Topic) obj;
    }

    public static /* synthetic */ TopicsManager m_13(Object obj) {
        return (TopicsManager) obj;
    }
}
