package com.jalranex.boldapp.api.bean.contracts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalranex.boldapp.api.bean.User;

/**
 * Body of a contract signature: the session, the worker, the contract, the SMS code and the
 * signature picture (PNG in Base64).
 */
public class SignatureApiBean {
    public User sessionInfo;
    public int workerID;
    public int contextCWID;
    public int SMSCode;
    public String signatureBase64;

    public String toJson() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this);
    }
}
