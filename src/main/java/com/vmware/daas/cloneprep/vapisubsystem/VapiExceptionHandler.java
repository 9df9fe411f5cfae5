package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.util.function.Supplier;

/**
 * Runs one vAPI call with retries. Session errors and transient server errors are retried;
 * anything else fails at once.
 */
public class VapiExceptionHandler<T> {

    private final Supplier<T> vapiOperation;
    private final CPLogger logger = new CPLogger(VapiExceptionHandler.class);
    private final VapiInvoker vapiInvoker;

    public VapiExceptionHandler(Supplier<T> vapiOperation,
            VapiInvoker vapiInvoker) {
        Assert.notNull(vapiOperation, "vapiOperation cannot be null.");
        Assert.notNull(vapiInvoker, "vapiInvoker cannot be null.");

        this.vapiOperation = vapiOperation;
        this.vapiInvoker = vapiInvoker;
    }

    /**
     * @return T after performing the vapi operation.
     * @throws CPVapiException if any error occurred when performing operation.
     */
    public T invoke() throws CPVapiException {
        int numOfTries = 0;
        // numOfTries runs from 1 to 6. When the sixth attempt fails, validateAndWait throws, so
        // the loop never ends by its condition.
        while (numOfTries <= 5) {
            numOfTries++;
            try {
                return vapiOperation.get();
            } catch (Unauthenticated ua) {
                // The wait comes before the reconnect, so the next attempt runs on a new session.
                // A CPVapiException from reconnect propagates out of invoke.
                validateAndWait(numOfTries, ua);
                // Invoke reconnect method and continue the loop.
                vapiInvoker.reconnect();
            } catch (ResourceBusy | ServiceUnavailable | ConcurrentChange | ResourceInaccessible
                    | InternalServerError e) {
                // These transient errors are retried on the same session, without reconnecting.
                validateAndWait(numOfTries, e);
                // Continue the loop
            } catch (Exception e) {
                logger.error("Exception performing VAPI operation ", e);
                throw new CPVapiException(e);
            }
        }
        // Unreachable, because the sixth failure throws inside validateAndWait.
        Assert.fail("Control should not reach here.");
        return null;
    }

    /**
     * Method to validate the maximum number of tries and if not max, then wait
     * for some time.
     *
     * @param numOfTries
     *            Number of retries so far.
     * @param retryEligEx
     *            VAPI exception which is eligible for retry.
     * @throws CPVapiException
     *             if maximum number of retries reached.
     */
    private void validateAndWait(int numOfTries, com.vmware.vapi.std.errors.Error retryEligEx)
            throws CPVapiException {
        // Attempts 1 to 5 wait and retry. The sixth throws, and the message includes the service
        // URL.
        if (numOfTries > 5) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "VAPI operation failed. The maximum number of retries 5is reached.",
                        retryEligEx);
            }
            throw new CPVapiException(
                    "Exception occurred when communicating with VC: "
                            + vapiInvoker.getServiceUrl(),
                    retryEligEx);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Retry because VC operation failed with error: ",
                        retryEligEx);
            }
            // The delay comes from Util.waitBetweenRetries and depends on the attempt number.
            Util.waitBetweenRetries(numOfTries, 7);
        }
    }

}
