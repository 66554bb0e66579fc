/*
 * REST resource for user accounts that pairs credentials kept by UserService with profile records
 * kept by UserProfileService. Create, read, update, delete and password change require
 * EDIT_SECURITY, while the two listings accept EDIT_SECURITY or VIEW_SECURITY. Listings add a
 * total-count header to the injected response. Successful changes publish a user event on
 * EventBusHolder. Deleting a user, or changing another user's password, also removes that user's
 * sessions and remember-me tokens.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.rest.api.support.PaginationSupport;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.DeployUserService;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.deployit.engine.api.security.UserProfile;
import com.torrotro.deployit.engine.spi.event.UserCreatedEvent;
import com.torrotro.deployit.engine.spi.event.UserDeletedEvent;
import com.torrotro.deployit.engine.spi.event.UserPasswordChangedEvent;
import com.torrotro.deployit.engine.spi.event.UserUpdateEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.RepoUser;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.deployit.security.model.XldUserProfile;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.security.service.UserProfileService;
import com.torrotro.deployit.security.validator.UserValidator;
import com.torrotro.xlplatform.security.dto.PasswordValidationResult;

import jakarta.ws.rs.core.Context;

import java.util.List;
import java.util.Objects;

import org.jboss.resteasy.spi.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Controller;

import scala.collection.immutable.HashSet;

@Controller
public class UserResource extends AbstractSecuredResource implements DeployUserService {

    /**
     * Injected per request; it is used only to carry the total-count header of the listings.
     */
    @Context
    private HttpResponse response;

    @Autowired
    UserService userService;

    @Autowired
    UserProfileService userProfileService;

    @Autowired
    UserValidator userValidator;

    @Autowired
    SessionRegistry sessionRegistry;

    @Autowired
    SessionRepository sessionRepository;

    @Autowired
    PersistentTokenRepository persistentTokenRepository;

    /**
     * Order matters: the permission, username consistency, validator rules and profile absence are
     * all checked before anything is written. The credentials are stored first and the profile
     * second. The response is built from the stored records read back, not from the request.
     */
    @Override
    public User create(String username, User user) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        sanityCheckUser(username, user);
        userValidator.check(user);
        checkNoUserProfileAlreadyExists(username);
        logger.debug("Creating user and UserProfile {}", username);
        userService.create(username,user.getPassword());
        XldUserProfile userProfile = getXldUserProfile(user);
        userProfileService.createOrUpdateUserProfile(userProfile);
        com.torrotro.deployit.security.User createdUser = userService.read(username);
        logger.debug("Created user {}",createdUser.getUsername());
        XldUserProfile profile = userProfileService.findOne(userProfile.username());
        logger.debug("Created userProfile {}",profile.username());
        UserProfile responseProfile = getUserProfile(profile);
        EventBusHolder.publish(new UserCreatedEvent(username));
        return new User(createdUser.getUsername(),createdUser.isAdmin(),responseProfile);
    }

    @Override
    public User read(String username) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        logger.debug("Read userProfile {}",username);
        XldUserProfile profile = userProfileService.findOne(username);
        if(profile==null)
            throw new NotFoundException("User {} does not exist", username);
        UserProfile userProfile = getUserProfile(profile);
        logger.debug("Read user {}",username);
        com.torrotro.deployit.security.User securityUser;
        // Internal profiles take their user from UserService. External ones get a RepoUser built
        // from the profile, which is admin only when the username is exactly "admin".
        if(profile.isInternal())
            securityUser=userService.read(username);
        else
            securityUser = new RepoUser(profile.username(),Objects.equals(profile.username(), "admin"));
        return new User(securityUser.getUsername(), securityUser.isAdmin(),userProfile);
    }

    @Override
    public List<String> listUserNames(String username, Paging paging, Ordering order) {
        checkPermissions(PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY);
        List<String> usernames = userService.listUsernames(username, paging, order);
        // The count uses the same username filter as the page query, so it reports all matches
        // rather than the size of this page.
        PaginationSupport.addTotalCountHeader(userService.countUsers(username), response);
        return usernames;
    }

    @Override
    public void modifyPassword(String username, User user) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        sanityCheckUser(username, user);
        userValidator.checkPassword(user);

        final Authentication authentication = Permissions.getAuthentication();
        // A user changing their own password must give a non-blank current password, and it is
        // passed on for verification. For example, "   " is rejected after trimming. Changing
        // someone else's password needs no current password but logs that user out everywhere.
        if (username.equals(authentication.getName())) {
            if (user.getCurrentPassword() == null || user.getCurrentPassword().trim().isEmpty()) {
                throw new IllegalArgumentException("Current password is mandatory ");
            }
            userService.modifyPassword(username, user.getPassword(), user.getCurrentPassword());
        } else {
            userService.modifyPassword(username, user.getPassword());
            expireUserSession(username);
        }
        EventBusHolder.publish(new UserPasswordChangedEvent(username));
    }

    @Override
    public List<PasswordValidationResult> validatePassword(User user) {
        // A missing password is validated as an empty string, so the validator always receives a
        // non-null value and reports its rules against it.
        String password = user.getPassword() == null ? "" : user.getPassword();
        return userValidator.validatePassword(password);
    }

    @Override
    public void delete(String username) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        userService.delete(username);
        // Sessions are expired after the delete, so a failed delete leaves the user's sessions in
        // place.
        expireUserSession(username);

        EventBusHolder.publish(new UserDeletedEvent(username));
    }

    @Override
    public void updateUser(String username, User user) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        sanityCheckUser(username, user);

        XldUserProfile profile = userProfileService.findOne(username);
        if(profile==null)
            throw new NotFoundException("User {} does not exist", username);

        // Rebuilds the profile, keeping username, analytics flag, last-active time and internal
        // flag from the stored profile, while name, email and login flag come from the request (the
        // login flag stays as stored when the request has no profile).
        // The third argument is always an empty set, so any value previously held there is
        // replaced.
        XldUserProfile updatedProfile = new XldUserProfile(
                profile.username(),
                profile.analyticsEnabled(),
                new HashSet<>(),
                user.getUserProfile() != null && user.getUserProfile().getFullName() != null ? user.getUserProfile().getFullName() : null,
                user.getUserProfile() != null && user.getUserProfile().getEmail() != null ? user.getUserProfile().getEmail() : null,
                user.getUserProfile() != null ? user.getUserProfile().getLoginAllowed() : profile.loginAllowed(),
                profile.lastActive(),
                profile.isInternal()
        );
        userProfileService.createOrUpdateUserProfile(updatedProfile);
        // The password is changed only for a non-empty password on a stored profile marked
        // internal; modifyPassword checks permission and identity again.
        if (user.getPassword() != null && !user.getPassword().isEmpty() && profile.isInternal()) {
            modifyPassword(username, user);
        }

        EventBusHolder.publish(new UserUpdateEvent(username));
    }

    @Override
    public List<User> listAllUserProfiles(String username,String fullName, String email, Paging paging, Ordering order) {
        checkPermissions(PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY);
        List<XldUserProfile> xldUserProfiles = userProfileService.listAllUserProfiles(username, fullName, email, paging, order);
        // The admin flag is always false here, since only profiles are read and UserService is not
        // consulted.
        List<User> usersList = xldUserProfiles.stream().map( xldUserProfile -> {
            UserProfile userProfile = new UserProfile();
            userProfile.setEmail(xldUserProfile.email());
            userProfile.setFullName(xldUserProfile.fullName());
            userProfile.setIsInternal(xldUserProfile.isInternal());
            userProfile.setLoginAllowed(xldUserProfile.loginAllowed());
            userProfile.setLastActive(xldUserProfile.lastActive());

            return new User(xldUserProfile.username(), false, userProfile);
        }).toList();

        // The count uses the same three filters as the page query, so the header reflects every
        // match.
        PaginationSupport.addTotalCountHeader(userProfileService.countUsers(username, fullName, email), response);
        return usersList;
    }


    /**
     * Deletes each session the registry lists for the user, where false leaves out sessions
     * already marked expired. It then removes the user's persistent remember-me tokens so that
     * none can start a new session.
     */
    private void expireUserSession(String username) {
        for (SessionInformation information : sessionRegistry.getAllSessions(username, false)) {
            sessionRepository.deleteById(information.getSessionId());
        }
        persistentTokenRepository.removeUserTokens(username);
    }

    /**
     * The body username must be non-blank and equal the path username exactly, including case. For
     * example, a path of "bob" with a body of "Bob" is rejected.
     */
    private static void sanityCheckUser(String username, User user) {
        if (user.getUsername() == null || user.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("User name cannot be empty");
        }
        if (!user.getUsername().equals(username)) {
            throw new IllegalArgumentException("Username in URL is " + username + " but username in POST data is " + user.getUsername());
        }
    }

    /**
     * These package-private setters let collaborators be replaced without Spring injection; there
     * is none for sessionRepository.
     */
    void setUserService(UserService userService) {
        this.userService = userService;
    }

    void setUserValidator(UserValidator userValidator) {
        this.userValidator = userValidator;
    }

    void setUserProfileService(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    void setSessionRegistry(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    void setPersistentTokenRepository(PersistentTokenRepository persistentTokenRepository) {
        this.persistentTokenRepository = persistentTokenRepository;
    }

    private static final Logger logger = LoggerFactory.getLogger(UserResource.class);

    /**
     * Returns null for a null profile; otherwise it copies email, name, internal flag, login flag
     * and last-active time.
     */
    private UserProfile getUserProfile(XldUserProfile profile){
        if(profile!=null) {
            UserProfile userProfile = new UserProfile();
            userProfile.setEmail(profile.email() != null ? profile.email() : null);
            userProfile.setFullName(profile.fullName() != null ? profile.fullName() : null);
            userProfile.setIsInternal(profile.isInternal());
            userProfile.setLoginAllowed(profile.loginAllowed());
            userProfile.setLastActive(profile.lastActive());
            return userProfile;
        }
        return null;
    }

    /**
     * A newly created user gets an internal profile with analytics and login enabled, no
     * last-active time and an empty set. Full name and email stay null when the request has no
     * profile.
     */
    private static XldUserProfile getXldUserProfile(User user) {
        return new XldUserProfile(
                user.getUsername(),
                true,
                new HashSet(),
                user.getUserProfile() != null && user.getUserProfile().getFullName() != null ? user.getUserProfile().getFullName() : null,
                user.getUserProfile() != null && user.getUserProfile().getEmail() != null ? user.getUserProfile().getEmail() : null,
                true,
                null,
                true

        );
    }

    /**
     * A null result and a NotFoundException from findOne both count as absent. Only a profile that
     * is actually found raises UserAlreadyExistsException.
     */
    private void checkNoUserProfileAlreadyExists(String username) {
        try {
            boolean userProfileExists = userProfileService.findOne(username) != null;
            if (userProfileExists) {
                throw new UserAlreadyExistsException(username);
            }
        } catch (NotFoundException nof) {
            logger.debug("User {} does not exist", username);
        }
    }


}
