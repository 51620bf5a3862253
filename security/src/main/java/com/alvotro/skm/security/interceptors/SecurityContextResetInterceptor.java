/*
 * Clears the current SecurityContext in the POST_INVOKE phase, on normal completion and on fault
 * alike, so a context bound by the authorizing filters does not outlive the call.
 */
package com.alvotro.skm.security.interceptors;

import com.alvotro.skm.security.service.SecurityContext;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * SecurityContextResetInterceptor acts as finalizer i.e. clears the Security Context
 */
class SecurityContextResetInterceptor extends AbstractPhaseInterceptor<Message> {

    public SecurityContextResetInterceptor() {
        super(Phase.POST_INVOKE);
    }

    @Override
    public void handleMessage(Message message) {
        SecurityContext.reset();
    }

    @Override
    public void handleFault(Message message) {
        SecurityContext.reset();
    }
}
