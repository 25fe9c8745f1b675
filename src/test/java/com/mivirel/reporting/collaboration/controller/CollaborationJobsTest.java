/*
 * Drives the collaboration controllers directly, as the Ext Direct client calls them, on the one
 * shared server. Every test signs in as the seeded administrator first. Each test makes its own
 * thread through createThread, which saves it under a random name and finds its id again in the
 * signed-in user's thread list, so tests never share data. Posts, snapshots, annotations and votes
 * are added to that thread and read back through posts. Access tests switch users with signInAs
 * between the writes and the reads.
 */
package com.mivirel.reporting.collaboration.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.collaboration.controller.request.AnnotationGeometryRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.AnnotationItemDTO;
import com.mivirel.reporting.collaboration.controller.request.AnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.AnnotationShapeRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.CreateVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.DoVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.RemoveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.SaveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.VotingConfigResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.VotingValueResponseDTO;
import com.mivirel.reporting.collaboration.dto.VotingRequestStatsDTO;
import com.mivirel.reporting.collaboration.enums.Action;
import com.mivirel.reporting.collaboration.enums.UploadPostTypeEnum;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.controllers.TestUsers;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.mivirel.reporting.web.exception.UnauthorisedFileDownloadException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * G1-G3: discussion threads with posts and documents, snapshots with annotations, and votes, through the Ext Direct
 * actions the client calls.
 */
class CollaborationJobsTest extends OrbitApplicationTest {

    @Autowired
    private CollaborationThreadController threadController;
    @Autowired
    private CollaborationThreadPostController postController;
    @Autowired
    private VotingRequestController votingController;
    @Autowired
    private SnapshotController snapshotController;
    @Autowired
    private CollaborationSnapshotController collabSnapshotController;
    @Autowired
    private CollaborationSnapshotAnnotationController annotationController;
    @Autowired
    private UserService userService;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;

    /**
     * Runs before each test; tests that switch users later sign in again themselves.
     */
    @BeforeEach
    void signIn() {
        signInAs(ADMIN);
    }

    @Test
    void threadTakesMessagesAndDocumentsUntilItIsLocked() throws Exception {
        Long threadId = createThread();
        CreateCollaborationThreadPostDTO message = post(threadId);
        message.setComments("first message");
        // binding hands the controller an empty BindingResult for the form, and the result map
        // must report success.
        assertThat(postController.addThreadPost(message, binding(message)).getResult()).containsEntry("success", true);

        CreateCollaborationThreadPostDTO doc = post(threadId);
        doc.setUploadPostType(UploadPostTypeEnum.DOCUMENT);
        doc.setFile(new MockMultipartFile("file", "notes.txt", "text/plain", "quarter notes".getBytes()));
        assertThat(postController.addFilePost(doc, binding(doc)).getResult()).containsEntry("success", true);

        List<CollaborationThreadPostResponseDTO> posts = posts(threadId);
        // Posts come back in no order the test relies on, so types are compared in any order and
        // the document is picked out by its file name.
        assertThat(posts).extracting(CollaborationThreadPostResponseDTO::getPostType)
                .containsExactlyInAnyOrder("MESSAGE", "DOCUMENT");
        Long docId = posts.stream().filter(p -> "notes.txt".equals(p.getFileName())).findFirst().get().getId();
        MockHttpServletResponse download = new MockHttpServletResponse();
        postController.downloadThreadDocs(docId, "DOCUMENT", download);
        // The download must return the uploaded bytes unchanged.
        assertThat(download.getContentAsByteArray()).isEqualTo("quarter notes".getBytes());

        // Status 0 locks the thread; the next post must be refused, and the count of two shows it
        // left nothing behind.
        assertThat(threadController.changeStatus(threadId, 0)).containsEntry("status", "success");
        CreateCollaborationThreadPostDTO late = post(threadId);
        late.setComments("too late");
        assertThat(postController.addThreadPost(late, binding(late)).getResult()).containsEntry("success", false);
        assertThat(posts(threadId)).hasSize(2);
    }

    @Test
    void votingRequestCollectsVotesAndSummarisesThem() {
        Long threadId = createThread();
        @SuppressWarnings("unchecked")
        List<VotingConfigResponseDTO> configs = (List<VotingConfigResponseDTO>) votingController.findAllVotingConfigs()
                .get("records");
        // The default voting config is taken from the records the client would list.
        Long configId = configs.stream().filter(VotingConfigResponseDTO::isDefaultVotingConfig).findFirst().get().getId();

        CreateVotingRequestDTO request = new CreateVotingRequestDTO();
        request.setThreadId(threadId);
        request.setVotingConfigId(configId);
        request.setComments("Approve the budget?");
        ExtDirectFormPostResult created = votingController.createVotingRequest(request, binding(request));
        // The new request's id is read under the exact key the controller returns it with.
        Long votingReqId = (Long) created.getResult().get("Voting request Id");
        assertThat(votingReqId).isNotNull();

        DoVotingRequestDTO vote = new DoVotingRequestDTO();
        vote.setThreadId(threadId);
        vote.setVotingReqId(votingReqId);
        // Status code 1 is the choice the summary below reports as Yes.
        vote.setStatusCode(1);
        assertThat(votingController.doVotingRequest(vote)).containsEntry("status", "success");

        @SuppressWarnings("unchecked")
        List<VotingRequestStatsDTO> summary = (List<VotingRequestStatsDTO>) votingController.votingSummary(votingReqId)
                .get("records");
        // The summary holds exactly one vote, cast by the signed-in administrator.
        assertThat(summary).singleElement().satisfies(s -> {
            assertThat(s.getVotedBy()).isEqualTo(ADMIN);
            assertThat(s.getVotingValue()).isEqualTo("Yes");
        });
        // The voting request also appears in the thread as a VOTING post carrying the request's
        // comments.
        CollaborationThreadPostResponseDTO votingPost = posts(threadId).stream()
                .filter(p -> "VOTING".equals(p.getPostType())).findFirst().get();
        assertThat(votingPost.getComments()).isEqualTo("Approve the budget?");
        VotingValueResponseDTO yes = votingPost.getVotingValues().stream().filter(v -> "Yes".equals(v.getLabel()))
                .findFirst().get();
        // One vote cast and it is Yes, so Yes has 1 vote and a progress of 100.
        assertThat(yes.getVotes()).isEqualTo(1L);
        assertThat(yes.getProgress()).isEqualTo(100L);

        // After status 0 the same vote must be refused.
        assertThat(votingController.changeStatus(votingReqId, 0)).containsEntry("status", "success");
        assertThat(votingController.doVotingRequest(vote)).containsEntry("status", "fail");
    }

    @Test
    void snapshotIsAttachedToThreadAndAnnotated() throws Exception {
        Long threadId = createThread();
        // png() makes a small real PNG, so the upload is a readable image.
        CreateCollaborationThreadPostDTO shot = snapshot(threadId, "chart.png", "image/png", png());
        assertThat(snapshotController.save(shot, binding(shot)).getResult()).containsEntry("success", true);

        // The thread holds exactly this one snapshot, so the first record is it.
        SnapshotResponseDTO snapshot = collabSnapshotController.findAllSnapshotsByThreadId(threadId).getRecords()
                .iterator().next();
        assertThat(snapshot.getImage()).isNotEmpty();
        assertThat(snapshotController.getSnapshotImageContent(snapshot.getId()).getImage()).isNotEmpty();

        assertThat(annotationController.saveAnnotation(annotation(threadId, snapshot.getId(), "look at Q3")))
                .containsEntry("status", "success");

        AnnotationRequestDTO find = new AnnotationRequestDTO();
        find.setThreadId(threadId);
        find.setSnapshotId(snapshot.getId());
        List<Annotation> annotations = null;
        // Reads up to 50 times, 100 ms apart, about five seconds in all, stopping at the first
        // non-empty answer, since the annotation may not be readable straight after the save.
        for (int i = 0; i < 50 && (annotations == null || annotations.isEmpty()); i++) {
            Thread.sleep(100);
            annotations = annotationController.findAllCollabSnapshotAnnotationsByCollabSnapshotId(find).getAnnotations();
        }
        assertThat(annotations).singleElement().satisfies(a -> {
            assertThat(a.getText()).isEqualTo("look at Q3");
            assertThat(a.getCreatedBy()).isEqualTo(ADMIN);
        });
        // Saving the snapshot and the annotation each add a post of their own to the thread.
        assertThat(posts(threadId)).extracting(CollaborationThreadPostResponseDTO::getPostType)
                .contains("SNAPSHOT", "ANNOTATION");
        // a snapshot with annotations cannot be removed
        assertThat(snapshotController.remove(snapshot.getId())).containsEntry("status", "fail");
    }

    @Test
    void snapshotThatIsNoReadableImageIsRefused() {
        Long threadId = createThread();
        // ImageIO has no SVG reader of its own, so this upload cannot be decoded as a raster
        // image.
        CreateCollaborationThreadPostDTO shot = snapshot(threadId, "chart.svg", "image/svg+xml",
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"4\"/>".getBytes());
        // The save must report failure and leave the thread with no snapshot at all.
        assertThat(snapshotController.save(shot, binding(shot)).getResult()).containsEntry("success", false);
        assertThat(collabSnapshotController.findAllSnapshotsByThreadId(threadId).getRecords()).isEmpty();
    }

    @Test
    void annotationIsRemovedThroughTheIdItsSaveReturns() throws Exception {
        Long threadId = createThread();
        CreateCollaborationThreadPostDTO shot = snapshot(threadId, "chart.png", "image/png", png());
        assertThat(snapshotController.save(shot, binding(shot)).getResult()).containsEntry("success", true);
        Long snapshotId = collabSnapshotController.findAllSnapshotsByThreadId(threadId).getRecords().iterator().next()
                .getId();

        // The save's answer carries the new annotation's id as a string under annoId, which the
        // removal below needs.
        Map<String, String> saved = annotationController.saveAnnotation(annotation(threadId, snapshotId, "typo in the title"));
        assertThat(saved).containsEntry("status", "success");

        RemoveAnnotationRequestDTO remove = new RemoveAnnotationRequestDTO();
        remove.setAnnotationId(Long.valueOf(saved.get("annoId")));
        assertThat(annotationController.remove(remove)).containsEntry("status", "success");
        AnnotationRequestDTO find = new AnnotationRequestDTO();
        find.setThreadId(threadId);
        find.setSnapshotId(snapshotId);
        // Read once, without the polling the other annotation test uses.
        assertThat(annotationController.findAllCollabSnapshotAnnotationsByCollabSnapshotId(find).getAnnotations())
                .isEmpty();
    }

    @Test
    void threadAndItsDocumentsAreShownToItsCollaboratorsOnly() throws Exception {
        Long threadId = createThread();
        CreateCollaborationThreadPostDTO doc = post(threadId);
        doc.setUploadPostType(UploadPostTypeEnum.DOCUMENT);
        doc.setFile(new MockMultipartFile("file", "plan.txt", "text/plain", "budget plan".getBytes()));
        assertThat(postController.addFilePost(doc, binding(doc)).getResult()).containsEntry("success", true);
        // The document is the thread's only post.
        Long docId = posts(threadId).get(0).getId();
        // A second active user who is not a collaborator on the thread.
        User outsider = TestUsers.activeUser(userService, userRepository, "g4");

        signInAs(outsider.getLogin());
        assertThatThrownBy(() -> threadController.findThread(threadId)).isInstanceOf(UnAuthorizedOrbitActionException.class);
        assertThatThrownBy(() -> threadController.loadForm(threadId)).isInstanceOf(UnAuthorizedOrbitActionException.class);
        // For a non-collaborator the post read returns no records entry, so posts yields null
        // rather than an empty list.
        assertThat(posts(threadId)).isNull();
        assertThatThrownBy(() -> postController.downloadThreadDocs(docId, "DOCUMENT", new MockHttpServletResponse()))
                .isInstanceOf(UnauthorisedFileDownloadException.class);

        signInAs(ADMIN);
        UpdateCollaborationThreadRequestDTO collaborators = new UpdateCollaborationThreadRequestDTO();
        collaborators.setId(threadId);
        // Adds the outsider as a collaborator, with an empty removal list; afterwards the same
        // reads and the download must succeed.
        collaborators.setAddCollabUsers(new Long[] {outsider.getId()});
        collaborators.setRemoveCollabUsers(new Long[0]);
        assertThat(threadController.manageThreadCollaborators(collaborators)).containsEntry("status", "success");
        signInAs(outsider.getLogin());
        assertThat(threadController.findThread(threadId).getId()).isEqualTo(threadId);
        MockHttpServletResponse download = new MockHttpServletResponse();
        postController.downloadThreadDocs(docId, "DOCUMENT", download);
        assertThat(download.getContentAsByteArray()).isEqualTo("budget plan".getBytes());
    }

    @Test
    void snapshotIsShownToItsOwnerAndThreadCollaboratorsOnly() throws Exception {
        Long threadId = createThread();
        CreateCollaborationThreadPostDTO shot = snapshot(threadId, "chart.png", "image/png", png());
        assertThat(snapshotController.save(shot, binding(shot)).getResult()).containsEntry("success", true);
        Long snapshotId = collabSnapshotController.findAllSnapshotsByThreadId(threadId).getRecords().iterator().next()
                .getId();
        // The owner can open the snapshot form.
        assertThat(snapshotController.loadForm(snapshotId).getId()).isEqualTo(snapshotId);
        Long postId = posts(threadId).get(0).getId();
        String outsider = TestUsers.activeUser(userService, userRepository, "g5").getLogin();

        signInAs(outsider);
        assertThatThrownBy(() -> snapshotController.loadForm(snapshotId))
                .isInstanceOf(UnAuthorizedOrbitActionException.class);
        // Snapshot downloads take the snapshot id with type SNAPSHOT, while the thumbnail below
        // takes the post id.
        assertThatThrownBy(() -> postController.downloadThreadDocs(snapshotId, "SNAPSHOT", new MockHttpServletResponse()))
                .isInstanceOf(UnauthorisedFileDownloadException.class);
        assertThatThrownBy(() -> postController.loadThumbnail(postId)).isInstanceOf(UnAuthorizedOrbitActionException.class);
    }

    @Test
    void archiveNeitherLocksNorUnlocksAThread() {
        Long threadId = createThread();
        // archiveThread refuses 0 on an open thread and 1 on a locked one, and accepts only -1
        // here; changeStatus(threadId, 0) locks it between the two calls.
        assertThat(threadController.archiveThread(threadId, 0)).containsEntry("status", "fail");
        assertThat(threadController.changeStatus(threadId, 0)).containsEntry("status", "success");
        assertThat(threadController.archiveThread(threadId, 1)).containsEntry("status", "fail");
        assertThat(threadController.archiveThread(threadId, -1)).containsEntry("status", "success");
    }

    @Test
    void outsiderNeitherChangesUpdatesNorRemovesAnothersThreadOrSnapshot() throws Exception {
        Long threadId = createThread();
        CreateCollaborationThreadPostDTO shot = snapshot(threadId, "chart.png", "image/png", png());
        assertThat(snapshotController.save(shot, binding(shot)).getResult()).containsEntry("success", true);
        Long snapshotId = collabSnapshotController.findAllSnapshotsByThreadId(threadId).getRecords().iterator().next()
                .getId();
        UpdateCollaborationThreadRequestDTO rename = new UpdateCollaborationThreadRequestDTO();
        rename.setId(threadId);
        rename.setName("renamed by an outsider");

        // another user, whose role grants the thread and snapshot permissions, but who is no collaborator
        User outsider = TestUsers.activeUser(userService, userRepository, "g6");
        // The role is added and the user saved before signing in, so the stored user holds the
        // role; every refusal below therefore comes from not being a collaborator, not from
        // missing permissions.
        outsider.getRoles().add(roleRepository.findByName("ORBIT ADMIN ROLE"));
        signInAs(userRepository.save(outsider).getLogin());
        assertThat(threadController.changeStatus(threadId, 0)).containsEntry("status", "fail");
        assertThat(threadController.update(rename, binding(rename)).getResult()).containsEntry("success", false);
        assertThat(threadController.remove(threadId)).containsEntry("status", "fail");
        assertThat(snapshotController.changeStatus(snapshotId, 0)).containsEntry("status", "fail");
        assertThat(snapshotController.remove(snapshotId)).containsEntry("status", "fail");

        signInAs(ADMIN);
        // The same changes succeed for the administrator, so the refusals above were not caused by
        // the thread's or snapshot's state.
        assertThat(threadController.changeStatus(threadId, 0)).containsEntry("status", "success");
        assertThat(snapshotController.changeStatus(snapshotId, 0)).containsEntry("status", "success");
    }

    /**
     * Saves a thread under a random name and finds its id in the signed-in user's own list, so the
     * caller must already be signed in as the user who will own it.
     */
    private Long createThread() {
        String name = "thread " + UUID.randomUUID();
        CreateCollaborationThreadRequestDTO thread = new CreateCollaborationThreadRequestDTO();
        thread.setName(name);
        thread.setDescription("budget review");
        assertThat(threadController.save(thread, binding(thread)).getResult()).containsEntry("success", true);
        return threadController.findAllByLoggedInUser().getRecords().stream().filter(t -> name.equals(t.getName()))
                .map(CollaborationThreadResponseDTO::getId).findFirst().get();
    }

    /**
     * Sets only the thread id; callers fill in the post type, text or file.
     */
    private static CreateCollaborationThreadPostDTO post(Long threadId) {
        CreateCollaborationThreadPostDTO post = new CreateCollaborationThreadPostDTO();
        post.setThreadId(threadId);
        return post;
    }

    /**
     * The random name keeps snapshots distinct, and the file name goes both into the DTO and into
     * the multipart upload.
     */
    private static CreateCollaborationThreadPostDTO snapshot(Long threadId, String fileName, String contentType,
            byte[] content) {
        CreateCollaborationThreadPostDTO shot = post(threadId);
        shot.setName("shot " + UUID.randomUUID());
        shot.setFileName(fileName);
        shot.setUploadPostType(UploadPostTypeEnum.SNAPSHOT);
        shot.setFile(new MockMultipartFile("file", fileName, contentType, content));
        return shot;
    }

    /** A new annotation with one rectangle on the snapshot, as the client saves it. */
    private static SaveAnnotationRequestDTO annotation(Long threadId, Long snapshotId, String text) {
        SaveAnnotationRequestDTO save = new SaveAnnotationRequestDTO();
        save.setThreadId(threadId);
        save.setSnapshotId(snapshotId);
        save.setAction(Action.CREATE);
        AnnotationItemDTO item = new AnnotationItemDTO();
        item.setSrc("chart.png");
        item.setText(text);
        AnnotationShapeRequestDTO shape = new AnnotationShapeRequestDTO();
        AnnotationGeometryRequestDTO geometry = new AnnotationGeometryRequestDTO();
        geometry.setX(1.0);
        geometry.setY(2.0);
        geometry.setHeight(3.0);
        geometry.setWidth(4.0);
        shape.setGeometry(geometry);
        item.setShapes(List.of(shape));
        save.setAnnotation(item);
        return save;
    }

    @SuppressWarnings("unchecked")
    private List<CollaborationThreadPostResponseDTO> posts(Long threadId) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("TIMEZONE", "0"));
        Map<String, Object> result = postController.getThreadPosts(threadId, new ExtDirectStoreReadRequest(), request);
        return (List<CollaborationThreadPostResponseDTO>) result.get("records");
    }

    /**
     * An empty BindingResult named form, so the controller sees no binding errors.
     */
    private static BeanPropertyBindingResult binding(Object target) {
        return new BeanPropertyBindingResult(target, "form");
    }

    /**
     * A 40 by 30 RGB image, left black because a new BufferedImage starts with zeroed pixels,
     * encoded as PNG.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
