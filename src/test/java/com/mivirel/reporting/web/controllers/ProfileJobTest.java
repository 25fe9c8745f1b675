/*
 * Checks that a user can change his own password and set a cropped profile picture through the
 * user controller. An admin creates the active user, the test signs in as that user for the
 * password and picture steps, and then signs back in as admin to read the picture by user id.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * A6: a user changes his own password and sets a cropped profile picture that others then see.
 */
class ProfileJobTest extends OrbitApplicationTest {

    @Autowired
    private UserController userController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Test
    void userChangesHisPasswordAndProfilePicture() throws Exception {
        signInAs(ADMIN);
        User user = TestUsers.activeUser(userService, userRepository, "a6");
        signInAs(user.getLogin());

        // A wrong current password returns the mismatch text. The generated password is then
        // accepted, and the new password authenticates afterwards.
        assertThat(userController.changePassword("wrong", "N3wSecret9")).isEqualTo("Old Password doesn't match");
        assertThat(userController.changePassword(user.getGeneratedPassword(), "N3wSecret9")).isEqualTo("success");
        assertThat(authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(user.getLogin(),
                "N3wSecret9")).isAuthenticated()).isTrue();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 PNG is uploaded, and only the file name the upload returns is passed on
        // to the crop call.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String fileName = (String) userController.uploadFileToServer(
                new MockMultipartFile("fileUpload", "me.png", "image/png", png.toByteArray())).getResult().get("fileName");
        // With the arguments 20, 10, 5, 5 the crop is expected to be 10 wide and 20 high, which
        // fits inside the 40 by 30 source.
        byte[] picture = userController.saveProfilePicture(fileName, 20, 10, 5, 5);
        BufferedImage cropped = ImageIO.read(new ByteArrayInputStream(picture));
        assertThat(cropped.getWidth()).isEqualTo(10);
        assertThat(cropped.getHeight()).isEqualTo(20);

        signInAs(ADMIN);
        assertThat(userController.getProfilepic(user.getId())).isEqualTo(picture);
    }
}
