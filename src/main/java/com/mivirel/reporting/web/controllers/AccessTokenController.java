/*
 * Ext Direct endpoints for listing, editing and deleting access tokens, each gated by a
 * @PreAuthorize authority. Ownership is also checked in code: holders of
 * ALL_ACCESS_TOKENS_ACCESS_ACCESSTOKENS act on any token, while other users may delete or edit
 * only tokens whose user id matches their own. Deletions and updates made through deleteToken and
 * saveToken register GENERATE_LINKS audit events. deleteAllExpiredTokens reuses getExpiredTokens
 * and deletes without auditing.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.AccessTokenDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.GenerateLinksAuditTranslator;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.constants.OrbitMenuPermissionConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;

@Controller("AccessTokenController")
public class AccessTokenController {
    private static final Logger logger = LoggerFactory.getLogger(AccessTokenController.class);

    @Autowired
    private AccessTokenRepository accessTokenRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;

    @ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ALL_ACCESS_TOKENS_ACCESS_ACCESSTOKENS)")
    public ExtDirectStoreResult<AccessTokenDTO> getAll() {

        return new ExtDirectStoreResult<>(accessTokenRepository.getAllAccessTokens());
    }

    @ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORT_TOKENS)")
    public ExtDirectStoreResult<AccessTokenDTO> getAllTokensByUser() {
        Long userId = SecurityUtils.loggedInUser().getId();
        User user = userRepository.getOne(userId);
        return new ExtDirectStoreResult<>(accessTokenRepository.findByUserAndTemporaryIsFalse(user));
    }

    @ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORT_TOKENS)")
    public ExtDirectStoreResult<AccessTokenDTO> getExpiredTokens() {
        List<AccessTokenDTO> tokens=accessTokenRepository.getAllAccessTokens();
        List<AccessTokenDTO>  expTokens= new ArrayList<>();
        for(AccessTokenDTO accessToken:tokens){
            if( accessToken.isExpired()){
                expTokens.add(accessToken);
            }
        }
        return new ExtDirectStoreResult<>(expTokens);
    }
    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORT_TOKENS)")
    public void deleteToken(List<Long> id) {
        if (!CollectionUtils.isEmpty(id)) {
            Long userId = SecurityUtils.loggedInUser().getId();
            boolean allTokens = SecurityUtils.isUserInRole(OrbitMenuPermissionConstants.ALL_ACCESS_TOKENS_ACCESS_ACCESSTOKENS);
            for (Long tknId : id) {
                AccessToken tkn = accessTokenRepository.getOne(tknId);
                if (!allTokens && !userId.equals(tkn.getUser().getId())) {
                    continue;
                }
                accessTokenRepository.delete(tkn);
                EventContext context = new GenerateLinksAuditTranslator(tknId, AuditActionType.GENERATE_LINKS, "Token deleted", AuditChangeType.DELETE)
                        .getContext();
                AuditEventBuilder builder = new AuditEventBuilder(context);
                auditEventRegister.register(builder);
            }
        }
    }
    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORT_TOKENS)")
    public void deleteAllExpiredTokens(String token) {
        List<AccessTokenDTO> expTokens=(List<AccessTokenDTO>) getExpiredTokens().getRecords();
        for(AccessTokenDTO accessToken:expTokens){
            accessTokenRepository.deleteById(accessToken.getId());
        }
    }
    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORT_TOKENS)")
    public String saveToken(Long id, Date expiry, String description) {
        String result = null;
        String finalAuditMsg = "";

        try {
            AccessToken t = accessTokenRepository.getOne(id);
            if (!SecurityUtils.isUserInRole(OrbitMenuPermissionConstants.ALL_ACCESS_TOKENS_ACCESS_ACCESSTOKENS)
                    && !SecurityUtils.loggedInUser().getId().equals(t.getUser().getId())) {
                throw new AccessDeniedException("Token not accessible");
            }
            // The audit text lists only fields that actually change. For example, a new
            // description "Q3 sales" plus a new date gives "Token updated with || Description : Q3
            // sales || New Date : <date>". No change means no event. The event is registered
            // before the save.
            if (description != null &&  !description.equals(t.getDescription())) {
                finalAuditMsg = " || Description : " + description;
            }
            if (expiry != null &&  !expiry.equals(t.getExpiry())) {
                finalAuditMsg += " || New Date : " + expiry;
            }

            if (!finalAuditMsg.isEmpty()) {
                EventContext context = new GenerateLinksAuditTranslator(id, AuditActionType.GENERATE_LINKS,
                        "Token updated with" + finalAuditMsg, AuditChangeType.UPDATE).getContext();
                AuditEventBuilder builder = new AuditEventBuilder(context);
                auditEventRegister.register(builder);
            }
            t.setExpiry(expiry);
            t.setDescription(description);
            accessTokenRepository.save(t);
            result = "Success";
        } catch (Exception e) {
            logger.error("error when saving report Token", e);
            result = e.getMessage();
        }

        return result;

    }
}
