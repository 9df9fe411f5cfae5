package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;

import java.util.UUID;

/**
 * Task representing a place-holder for shares, backed by a single no-op action.
 */
public class NoOpTask extends Task implements ProgressUpdateable {

    public NoOpTask(final Request request) throws CPException {
        super(request);
        addActionLink(NoOpAction.constructSimpleNoOpAction(this));

        // Total shares are derived from the action added just above, so the action must be added
        // first.
        final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Creates both no-op task along with its action.
     * @param request request
     * @param placeholderShares number of placeholder shares
     * @throws CPException thrown if any error occurs
     */
    public NoOpTask(final Request request, final int placeholderShares) throws CPException {
        super(request);
        // The shares the action carries come from placeholderShares rather than a fixed count.
        final ActionLink actionLink = NoOpAction.constructOptionalNoOpAction(this, placeholderShares);
        addActionLink(actionLink);
        final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Resets the no-op action to a single share and recomputes the task's total shares.
     */
    public void resetActionShares() {
        // Relies on the task's single no-op action still being the next link.
        final Action noOpAction = getNextActionLink().getAction();
        Assert.that(noOpAction != null, "NoOpAction for the NoOpTask is missing");
        // Shares are forced to 1, so the task total must be recomputed on the next line to stay
        // consistent.
        noOpAction.mSharesNum = 1;
        getTaskState().setTotalShares(Util.getTotalShares(getActions()));
    }

}
