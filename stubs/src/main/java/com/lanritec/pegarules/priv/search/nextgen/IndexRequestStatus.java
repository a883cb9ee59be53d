// Stand-in for the engine's report of the last index request.
package com.lanritec.pegarules.priv.search.nextgen;

import java.util.Date;

public class IndexRequestStatus {
    private String label;
    private String operation;
    private String description;
    private String status;
    private String requestOperator;
    private String errorMessage;
    private String nodeID;
    private Date requestTime;

    public String getLabel() { return label; }
    public void setLabel(String aLabel) { label = aLabel; }
    public String getOperation() { return operation; }
    public void setOperation(String aOperation) { operation = aOperation; }
    public String getDescription() { return description; }
    public void setDescription(String aDescription) { description = aDescription; }
    public String getStatus() { return status; }
    public void setStatus(String aStatus) { status = aStatus; }
    public String getRequestOperator() { return requestOperator; }
    public void setRequestOperator(String aOperator) { requestOperator = aOperator; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String aMessage) { errorMessage = aMessage; }
    public String getNodeID() { return nodeID; }
    public void setNodeID(String aNodeID) { nodeID = aNodeID; }
    public Date getRequestTime() { return requestTime; }
    public void setRequestTime(Date aTime) { requestTime = aTime; }
}
