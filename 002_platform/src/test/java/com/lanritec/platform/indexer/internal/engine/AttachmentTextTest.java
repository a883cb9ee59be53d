/*
 * Checks that attachment text is extracted both from a Base64 page stream and from a file in a
 * folder-based repository, and that the attachment facade reports which instances have
 * attachments. Each test gets a fresh IndexingTestEngine and a temporary repository folder,
 * published through the repository/folder system property. That property is cleared before the
 * engine closes. The pdf helper builds a minimal one-page PDF, so the repository case has a
 * document whose text must be taken from PDF content.
 */
package com.lanritec.platform.indexer.internal.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-9: the text of attached files, from their page stream or from a repository. */
class AttachmentTextTest {
    private IndexingTestEngine engine;
    private Path repository;

    @BeforeEach
    void build() throws Exception {
        engine = new IndexingTestEngine();
        repository = Files.createTempDirectory("h20repo");
        // The folder is handed over as a system property so repository lookups resolve under it. A
        // per-test temporary directory keeps runs apart.
        System.setProperty("repository/folder", repository.toString());
    }

    @AfterEach
    void close() throws Exception {
        System.clearProperty("repository/folder");
        engine.close();
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String aText) {
        // The text is shown in font F1 at 12 points and placed inside a PDF string literal, so it
        // must not contain unbalanced parentheses or backslashes.
        String content = "BT /F1 12 Tf 20 50 Td (" + aText + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        // Each cross-reference entry records the byte offset of its object, so the offset is read
        // from the builder's length before the object is appended. The first object starts at
        // offset 9, right after the nine-character header line.
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the xref keyword, which begins right after the last object.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        // ISO-8859-1 maps each character to one byte, which keeps the computed offsets and the
        // /Length value equal to byte counts.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void attachmentsGiveTheirText() throws Exception {
        String key = engine.saveOrder("O-9", "with files");
        String other = engine.saveOrder("O-10", "no files");
        engine.attach(key, "F-1", "notes.txt", Base64.getEncoder().encodeToString("hello attachment world".getBytes(StandardCharsets.UTF_8)), null);
        // The file lies under the repository name h20repo, the pyStoredInRepository value that
        // attach writes, followed by the content location docs/report.pdf.
        Files.createDirectories(repository.resolve("h20repo/docs"));
        Files.write(repository.resolve("h20repo/docs/report.pdf"), pdf("Quarterly figures"));
        engine.attach(key, "F-2", "report.pdf", null, "docs/report.pdf");
        // No file is written for gone.pdf, so this attachment points at nothing.
        engine.attach(key, "F-3", "gone.pdf", null, "docs/gone.pdf");
        engine.database.commit();

        AttachmentFacade attachments = engine.injector.getInstance(AttachmentFacade.class);
        // Both keys are asked about, but only the instance that has links is expected back.
        assertEquals(List.of(key), attachments.filterKeysWithAttachments(engine.order, List.of(key, other)));
        List<Attachment> found = attachments.fetchAttachments(engine.order, key);
        assertEquals(3, found.size());
        Attachment notes = found.stream().filter(it -> it.getTitle().equals("notes.txt")).findFirst().get();
        assertTrue(notes.getContent().contains("hello attachment world"), notes.getContent());
        assertEquals("memo of notes.txt", notes.getMemo());
        // The expected size is four times the character count of the extracted text, computed as a
        // long. A content of 22 characters would give 88.
        assertEquals(notes.getContent().length() * 4L, notes.getSize());
        Attachment report = found.stream().filter(it -> it.getTitle().equals("report.pdf")).findFirst().get();
        assertTrue(report.getContent().contains("Quarterly figures"), report.getContent());
        // a repository file that is not there gives no text, only the storage type
        Attachment gone = found.stream().filter(it -> it.getTitle().equals("gone.pdf")).findFirst().get();
        assertEquals(" Repository", gone.getContent());
    }
}
