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
 * Static helpers that create ad services builders and cast objects to topics API types.
 * Each helper touches exactly one android.adservices type, so call one only where that API exists
 * on the device; otherwise resolving the type throws NoClassDefFoundError.
 */
public final class TraceApiModelHelper {
  /** Returns a new {@link AdSelectionConfig.Builder}. */
  public static AdSelectionConfig.Builder newAdSelectionConfigBuilder() {
    return new AdSelectionConfig.Builder();
  }

  /** Returns a new {@link AdData.Builder}. */
  public static AdData.Builder newAdDataBuilder() {
    return new AdData.Builder();
  }

  /** Returns a new {@link CustomAudience.Builder}. */
  public static CustomAudience.Builder newCustomAudienceBuilder() {
    return new CustomAudience.Builder();
  }

  /** Returns a new {@link JoinCustomAudienceRequest.Builder}. */
  public static JoinCustomAudienceRequest.Builder newJoinCustomAudienceRequestBuilder() {
    return new JoinCustomAudienceRequest.Builder();
  }

  /** Returns a new {@link LeaveCustomAudienceRequest.Builder}. */
  public static LeaveCustomAudienceRequest.Builder newLeaveCustomAudienceRequestBuilder() {
    return new LeaveCustomAudienceRequest.Builder();
  }

  /** Returns a new {@link TrustedBiddingData.Builder}. */
  public static TrustedBiddingData.Builder newTrustedBiddingDataBuilder() {
    return new TrustedBiddingData.Builder();
  }

  /** Returns a new {@link DeletionRequest.Builder}. */
  public static DeletionRequest.Builder newDeletionRequestBuilder() {
    return new DeletionRequest.Builder();
  }

  /** Returns a new {@link WebSourceParams.Builder}. */
  public static WebSourceParams.Builder newWebSourceParamsBuilder(Uri registrationUri) {
    return new WebSourceParams.Builder(registrationUri);
  }

  /** Returns a new {@link WebSourceRegistrationRequest.Builder}. */
  public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationRequestBuilder(
      List mSourceParamList, Uri topOriginUri) {
    // The list is a raw List, so the compiler does not check its element type here. What it must
    // hold is left to the builder.
    return new WebSourceRegistrationRequest.Builder(mSourceParamList, topOriginUri);
  }

  /** Returns a new {@link WebTriggerParams.Builder}. */
  public static WebTriggerParams.Builder newWebTriggerParamsBuilder(Uri registrationUri) {
    return new WebTriggerParams.Builder(registrationUri);
  }

  /** Returns a new {@link WebTriggerRegistrationRequest.Builder}. */
  public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(
      List mTriggerParamList, Uri mDestination) {
    return new WebTriggerRegistrationRequest.Builder(mTriggerParamList, mDestination);
  }

  /**
   * Unlike the web builders, this builder takes no constructor arguments.
   */
  public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
    return new GetTopicsRequest.Builder();
  }

  /**
   * Throws ClassCastException if response is not a GetTopicsResponse. A null argument comes back
   * as null, because a cast never rejects null.
   */
  public static GetTopicsResponse asGetTopicsResponse(Object response) {
    return (GetTopicsResponse) response;
  }

  /**
   * Same cast rule: any other type throws ClassCastException, and null is returned unchanged.
   */
  public static Topic asTopic(Object response) {
    return (Topic) response;
  }

  /**
   * Same cast rule for TopicsManager. The parameter name does not limit what callers may pass.
   */
  public static TopicsManager asTopicsManager(Object response) {
    return (TopicsManager) response;
  }

  public static void noOp1() {}

  /**
   * Returns the class literal itself, not an instance, so no service is looked up here.
   * Evaluating the class literal needs TopicsManager to be loadable at run time, but it does not
   * initialize the class.
   */
  public static Class topicsManagerClass() {
    return TopicsManager.class;
  }

  public static void noOp2() {}

  public static void noOp3() {}

  public static void noOp4() {}
}
