/*
 * Launches a program inside a guest VM through the vCenter guest operations API, using the
 * credentials, program path and arguments fixed at construction. execute takes the target VM moid
 * from its ExecuteParam and builds a NamePasswordAuthentication and a GuestProgramSpec. It then
 * calls startGuestProgram up to maxRetries times, stopping once a positive process id comes back.
 * The result goes out through vcCallback: Success after a positive pid, or Error with a
 * CPException when the attempts run out.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.GuestProgramSpec;
import com.vmware.vim25hic.NamePasswordAuthentication;

import java.util.concurrent.TimeUnit;

/**
 * Starts an executable process inside a guest VM
 */
public class StartProcessInGuestAction extends VcAction {

    private static final CPLogger logger = new CPLogger(StartProcessInGuestAction.class);
    private String userName;
    private String password;
    private String programPath;
    private String arguments;
    /**
     * Attempt limit for startGuestProgram; with the 30s pause after attempts that do not succeed,
     * a VM that never accepts the program takes roughly 10 x 30s = 300s.
     */
    final int maxRetries = 10;

    public static class ExecuteParam implements ActionInParam {
        /**
         * Not validated here; execute asserts it is non-null before use.
         */
        private String vmMoid;

        public ExecuteParam(final String vmMoid) {
            this.vmMoid = vmMoid;
        }

        public String getVmMoId() {
            return this.vmMoid;
        }
    }

    public StartProcessInGuestAction(final Task parentTask,
                                     final IVcConnection vcConnection,
                                     final String rpMoid,
                                     final String userName,
                                     final String password,
                                     final String programPath,
                                     final String arguments) {
        super(parentTask, vcConnection, rpMoid);
        // All four values are required up front, so a misconfigured action fails at construction
        // rather than inside the retry loop.
        Assert.notNullOrEmpty(programPath, "Program path is missing");
        Assert.notNullOrEmpty(arguments, "Argument is missing");
        Assert.notNullOrEmpty(userName, "Guest VM credential is missing");
        Assert.notNullOrEmpty(password, "Guest VM credential is missing");
        mSharesNum = 20;
        this.userName = userName;
        this.password = password;
        this.programPath = programPath;
        this.arguments = arguments;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {

        // Get the action parameters
        Assert.notNull(actionParams, "Null parameter passed.");
        Assert
                .that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

        final ExecuteParam param = (ExecuteParam) actionParams;
        final String vmMoId = param.getVmMoId();

        Assert.notNull(vmMoId, "NULL VM passed for StartProcessInGuestAction");

        NamePasswordAuthentication auth = new NamePasswordAuthentication();
        auth.setUsername(this.userName);
        auth.setPassword(this.password);
        // Interactive session is always disabled.
        auth.setInteractiveSession(false);
        GuestProgramSpec spec = new GuestProgramSpec();
        spec.setProgramPath(this.programPath);
        spec.setArguments(this.arguments);

        // -1 marks that no attempt has yet returned a process id; only a value above zero counts
        // as started.
        long pId = -1;
        for (int retry = 1; retry <= maxRetries; retry++) {
            try {
                pId = vcConnection.startGuestProgram(vmMoId, auth, spec);
                // A zero or negative pid with no exception is not an error by itself: the loop
                // pauses and tries again.
                if (pId > 0) {
                    break;
                }
            } catch (Exception e) {
                // Failures are retried here, with a 30s pause between attempts
                logger.error("Error while starting program in guest VM (moid = {}): {}, retry attempt: {}, max attempt: {}",
                        vmMoId, e.getMessage(), retry, maxRetries);

                // On the final attempt an exception ends the action at once with Error, wrapping
                // that exception as the cause; earlier exceptions fall through to the pause.
                if (retry == maxRetries) {
                    String eMessage = String.format("Unable to start program in guest VM (moid = %s): %s %s", vmMoId,
                            spec.getProgramPath(), spec.getArguments());
                    vcCallback.invoke(VcTaskStatus.Error, new CPException(eMessage, e));
                    return;
                }
            }
            try {
                // Reached after every attempt that did not break out, whether it threw or returned
                // a non-positive pid.
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                logger.debug("Interrupted while sleeping. Continuing");
                Thread.currentThread().interrupt();
            }
        }
        // Covers running out of attempts when the last one returned a non-positive pid.
        if (pId <= 0) {
            String eMessage = String.format("Unable to start program in guest VM (moid = %s): %s %s", vmMoId,
                    spec.getProgramPath(), spec.getArguments());
            vcCallback.invoke(VcTaskStatus.Error, new CPException(eMessage));
        } else {
            vcCallback.invoke(VcTaskStatus.Success, null);
        }
    }
}
