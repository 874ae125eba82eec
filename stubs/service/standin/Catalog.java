package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's catalog, read once from the data file (catalog.tsv beside the sources): genres,
 * books with their chapters, home sections, free lists, the FAQ, the "what is" page, settings
 * and the accounts that exist before any sign-up. The file's own comments describe each kind of
 * line.
 */
final class Catalog {

    static final class Genre {
        String id;
        String name;
        Genre parent;
        boolean fiction;
        String bisac;
        final List<Genre> children = new ArrayList<Genre>();

        String longname() {
            return parent == null ? name : parent.name + " / " + name;
        }

        boolean contains(Genre g) {
            for (; g != null; g = g.parent) {
                if (g == this) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Book {
        String id;
        String ean;
        String ubrId;
        String abrId;
        Genre genre;
        LocalDate pubdate;
        int rentCents;
        double rating;
        int ratings;
        boolean drm;
        int[] chapterSeconds;
        String title;
        String author;
        String narrator;
        String series;
        String seriesNo;
        String imprint;
        String synopsis;

        boolean hasUbr() {
            return !ubrId.isEmpty() && !"0".equals(ubrId);
        }

        boolean hasAbr() {
            return !abrId.isEmpty() && !"0".equals(abrId);
        }

        boolean published() {
            return pubdate.isBefore(LocalDate.now());
        }

        int seconds() {
            int total = 0;
            for (int s : chapterSeconds) {
                total += s;
            }
            return total;
        }
    }

    static final class Section {
        String id;
        String title;
        /** "newest", "free", "genre:ID" or "books:ID,ID". */
        String rule;
        boolean picker;
    }

    static final class FreeList {
        String id;
        String name;
        final List<Book> books = new ArrayList<Book>();
    }

    static final class Account {
        String email;
        String password;
        String firstName;
        String lastName;
        String zip;
        String country;
        String cardNumber;
        String cardMonth;
        String cardYear;
    }

    final Map<String, String> settings = new LinkedHashMap<String, String>();
    final Map<String, Genre> genres = new LinkedHashMap<String, Genre>();
    final Map<String, Book> books = new LinkedHashMap<String, Book>();
    final List<Section> sections = new ArrayList<Section>();
    final Map<String, FreeList> freeLists = new LinkedHashMap<String, FreeList>();
    final List<String[]> faq = new ArrayList<String[]>();
    final Map<String, String> pages = new LinkedHashMap<String, String>();
    final List<Account> accounts = new ArrayList<Account>();

    static Catalog load(Path file) throws IOException {
        Catalog c = new Catalog();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = "-".equals(f[i]) ? "" : f[i].trim();
            }
            try {
                c.add(f);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        return c;
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "setting":
                settings.put(f[1], f[2]);
                break;
            case "genre": {
                Genre g = new Genre();
                g.id = f[1];
                g.name = f[2];
                g.parent = f[3].isEmpty() ? null : need(genres, f[3], "genre");
                g.fiction = "fiction".equals(f[4]);
                g.bisac = f[5];
                if (g.parent != null) {
                    g.parent.children.add(g);
                }
                genres.put(g.id, g);
                break;
            }
            case "book": {
                Book b = new Book();
                b.id = f[1];
                b.ean = f[2];
                b.ubrId = f[3];
                b.abrId = f[4];
                b.genre = need(genres, f[5], "genre");
                b.pubdate = LocalDate.parse(f[6]);
                b.rentCents = cents(f[7]);
                b.rating = Double.parseDouble(f[8]);
                b.ratings = Integer.parseInt(f[9]);
                b.drm = "1".equals(f[10]);
                String[] secs = f[11].split(",");
                b.chapterSeconds = new int[secs.length];
                for (int i = 0; i < secs.length; i++) {
                    b.chapterSeconds[i] = Integer.parseInt(secs[i].trim());
                }
                b.title = f[12];
                b.author = f[13];
                b.narrator = f[14];
                b.series = f[15];
                b.seriesNo = f[16];
                b.imprint = f[17];
                b.synopsis = f[18];
                books.put(b.id, b);
                break;
            }
            case "section": {
                Section s = new Section();
                s.id = f[1];
                s.title = f[2];
                s.rule = f[3];
                s.picker = "picker".equals(f[4]);
                sections.add(s);
                break;
            }
            case "freelist": {
                FreeList l = new FreeList();
                l.id = f[1];
                l.name = f[2];
                for (String id : f[3].split(",")) {
                    l.books.add(need(books, id.trim(), "book"));
                }
                freeLists.put(l.id, l);
                break;
            }
            case "faq":
                faq.add(new String[] {f[1], f[2]});
                break;
            case "page":
                pages.put(f[1], f[2]);
                break;
            case "account": {
                Account a = new Account();
                a.email = f[1];
                a.password = f[2];
                a.firstName = f[3];
                a.lastName = f[4];
                a.zip = f[5];
                a.country = f[6];
                if (!f[7].isEmpty()) {
                    String[] card = f[7].split("/");
                    a.cardNumber = card[0];
                    a.cardMonth = card[1];
                    a.cardYear = card[2];
                }
                accounts.add(a);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown kind of line: " + f[0]);
        }
    }

    private static <T> T need(Map<String, T> map, String id, String what) {
        T t = map.get(id);
        if (t == null) {
            throw new IllegalArgumentException("no " + what + " " + id);
        }
        return t;
    }

    /** "3.99" gives 399. */
    static int cents(String money) {
        return new BigDecimal(money).movePointRight(2).intValueExact();
    }

    static String money(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    int setting(String name) {
        return Integer.parseInt(need(settings, name, "setting"));
    }

    /** The book that has this edition id, unabridged or abridged. */
    Book byEdition(String editionId) {
        for (Book b : books.values()) {
            if ((b.hasUbr() && b.ubrId.equals(editionId)) || (b.hasAbr() && b.abrId.equals(editionId))) {
                return b;
            }
        }
        return null;
    }

    /** Free books: an ean starting with 971 (the app's own rule), or a place in a free list. */
    boolean isFree(Book b) {
        if (b.ean.startsWith("971")) {
            return true;
        }
        for (FreeList l : freeLists.values()) {
            if (l.books.contains(b)) {
                return true;
            }
        }
        return false;
    }

    List<Book> inGenre(Genre g) {
        List<Book> list = new ArrayList<Book>();
        for (Book b : books.values()) {
            if (g.contains(b.genre)) {
                list.add(b);
            }
        }
        return list;
    }

    List<Book> sectionBooks(Section s) {
        List<Book> list = new ArrayList<Book>();
        if (s.rule.equals("newest")) {
            for (Book b : books.values()) {
                if (b.published()) {
                    list.add(b);
                }
            }
            Collections.sort(list, (x, y) -> y.pubdate.compareTo(x.pubdate));
        } else if (s.rule.equals("free")) {
            for (Book b : books.values()) {
                if (isFree(b)) {
                    list.add(b);
                }
            }
        } else if (s.rule.startsWith("genre:")) {
            list.addAll(inGenre(need(genres, s.rule.substring(6), "genre")));
        } else if (s.rule.startsWith("books:")) {
            for (String id : s.rule.substring(6).split(",")) {
                list.add(need(books, id.trim(), "book"));
            }
        } else {
            throw new IllegalArgumentException("unknown section rule: " + s.rule);
        }
        return list;
    }

    /** The top genre of a genre section, or null for the other sections. */
    Genre sectionGenre(Section s) {
        return s.rule.startsWith("genre:") ? genres.get(s.rule.substring(6)) : null;
    }

    Section section(String id) {
        for (Section s : sections) {
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }
}
