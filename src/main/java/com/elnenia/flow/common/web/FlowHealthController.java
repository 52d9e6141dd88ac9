/*
 * Serves the liveness and readiness probes as GET handlers. Each handler combines Spring Boot's
 * published availability states with the optional FlowHealthSignals bean and reduces them to one
 * boolean. It then hands that boolean to probe, which builds the shared response shape.
 */
package com.elnenia.flow.common.web;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.availability.ApplicationAvailability;
import org.springframework.boot.availability.LivenessState;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Liveness and readiness endpoints as two cheap plain-text probes:
 *
 * <ul>
 *   <li>{@code /healthz} — LIVENESS. Reports DOWN only when the liveness state is {@link LivenessState#BROKEN}
 *       or {@link FlowHealthSignals#failed} is set.</li>
 *   <li>{@code /readyz} — READINESS. Reports UP only while the readiness state is
 *       {@link ReadinessState#ACCEPTING_TRAFFIC} and {@link FlowHealthSignals#started} holds.</li>
 * </ul>
 *
 * <p>Both answer {@code 200 ok} or {@code 503 not ready}, never cached.
 */
@RestController
public class FlowHealthController {

  // Explicit charset so the text body never takes the ISO-8859-1 default regardless of converter config.
  private static final MediaType TEXT_PLAIN_UTF8 = new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8);

  private final ApplicationAvailability availability;

  private final FlowHealthSignals signals;

  /**
   * Spring entry point: takes the optional {@link FlowHealthSignals} so the controller works whether or not
   * one is registered (absent = {@link FlowHealthSignals#NONE}, probes driven purely by availability).
   */
  @Autowired
  public FlowHealthController(ApplicationAvailability availability, ObjectProvider<FlowHealthSignals> signals) {
    // getIfAvailable with a supplier falls back to NONE when no bean is registered, so signals is
    // never null once constructed.
    this(availability, signals.getIfAvailable(() -> FlowHealthSignals.NONE));
  }

  // Package-private so the collaborators can be substituted directly.
  FlowHealthController(ApplicationAvailability availability, FlowHealthSignals signals) {
    this.availability = availability;
    this.signals = signals;
  }

  @GetMapping(ProbePaths.LIVENESS)
  public ResponseEntity<String> healthz() {
    // The liveness state defaults to CORRECT when none has been published.
    LivenessState liveness = availability.getState(LivenessState.class, LivenessState.CORRECT);
    // Liveness ignores started(), so a service that is still starting counts as alive but not
    // ready.
    boolean broken = (liveness == LivenessState.BROKEN) || signals.failed();
    return probe(!broken);
  }

  @GetMapping(ProbePaths.READINESS)
  public ResponseEntity<String> readyz() {
    // Spring Boot's getReadinessState defaults to REFUSING_TRAFFIC when nothing has been
    // published. Because && short-circuits, started() is consulted only once traffic is accepted.
    return probe(availability.getReadinessState() == ReadinessState.ACCEPTING_TRAFFIC && signals.started());
  }

  private static ResponseEntity<String> probe(boolean ok) {
    // no-store stops clients and proxies from reusing an earlier answer, so each poll reflects the
    // current state.
    return ResponseEntity
      .status(ok ? HttpStatus.OK : HttpStatus.SERVICE_UNAVAILABLE)
      .cacheControl(CacheControl.noStore())
      .contentType(TEXT_PLAIN_UTF8)
      .body(ok ? "ok" : "not ready");
  }
}
