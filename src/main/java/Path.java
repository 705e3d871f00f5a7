/**
 * Route finder over the tile map for the actors that follow or chase someone: a breadth-first
 * search over cells, spread over several calls so that one frame never searches the whole map.
 *
 * A cell is a node where the actor can be: standing on a blocked cell, hanging on a ladder or
 * falling. The moves depend on the profile: 0 (Lynch) walks, drops, jumps a gap of one cell or
 * up a step of one cell and climbs ladders; 1 walks and drops; 2 walks, drops and jumps.
 *
 * The route runs backwards: cellX/cellY[length - 1] is the next node, [0] the goal; a straight
 * walk is a single node, its far end. stepTypes[i] is the move into node i (0/1 walk right/left,
 * 2 drop, 3/4 gap jump right/left, 5/6 climb jump right/left, 7 ladder up, 8 ladder down). The
 * walk up to a jump ends at the take-off cell, so the jump only becomes the next node there: the
 * actor then pushes on toward the landing cell and its wall probes time the jump from that cell.
 * stepTypes[length] is the start and holds a walk.
 * The route stays as it was while a search runs (status 1).
 */
public final class Path {
    /* cells expanded per findPath call */
    private static final int BUDGET = 256;

    public int length;
    public short[] cellX;
    public short[] cellY;
    public byte[] stepTypes;
    public boolean complete;
    public int status;
    public int searchSteps;

    private int width;
    private int height;
    private byte profile;

    /* search state, kept between calls */
    private int[] parent;
    private byte[] via;
    private int[] queue;
    private int head;
    private int tail;
    private int goal;
    private int goalX;
    private int goalY;
    private int best;
    private int bestDistance;

    /**
     * Must run before findPath, which does nothing while parent is null. stepTypes is one longer
     * than the cell count to hold the start entry.
     */
    public void init(int width, int height, byte profile) {
        this.width = width;
        this.height = height;
        this.profile = profile;
        int cells = width * height;
        parent = new int[cells];
        via = new byte[cells];
        queue = new int[cells];
        cellX = new short[cells];
        cellY = new short[cells];
        stepTypes = new byte[cells + 1];
        length = 0;
        complete = false;
        status = 0;
    }

    /**
     * Starts a search from (sx, sy) to (tx, ty), or goes on with the one still running, which
     * keeps its own request. Every call counts one step of the search.
     */
    public void findPath(short sx, short sy, short tx, short ty) {
        if (parent == null) {
            return;
        }
        if (status == 0) {
            // An off-map or blocked start gives an empty route with complete false and starts no
            // search.
            if (sx < 0 || sx >= width || sy < 0 || sy >= height || blocked(sx, sy)) {
                length = 0;
                stepTypes[0] = 0;
                complete = false;
                return;
            }
            // -1 marks a cell as not reached yet.
            for (int i = parent.length - 1; i >= 0; i--) {
                parent[i] = -1;
            }
            head = 0;
            tail = 0;
            goalX = tx;
            goalY = ty;
            // An off-map goal is -1, which matches no cell, so the search runs until the queue is
            // empty and the route ends at best.
            goal = tx >= 0 && tx < width && ty >= 0 && ty < height ? tx + ty * width : -1;
            int start = sx + sy * width;
            // The start is its own parent, which is where tracing the route back stops.
            parent[start] = start;
            queue[tail++] = start;
            best = start;
            bestDistance = Math.abs(tx - sx) + Math.abs(ty - sy);
            searchSteps = 0;
            status = 1;
        }
        // Counts calls of the current search, including the one that starts it.
        searchSteps++;

        for (int n = 0; n < BUDGET && head < tail; n++) {
            int cell = queue[head++];
            if (cell == goal) {
                // Emptying the queue ends the search in this call.
                head = tail;
                break;
            }
            expand(cell % width, cell / width);
        }
        // Cells still queued: the budget ran out, so status stays 1 and the old route stays.
        if (head < tail) {
            return;
        }

        /* search over: the route to the goal, or to the nearest cell reached */
        status = 0;
        // Not complete when the goal was never reached. The route then leads to best, the visited
        // cell nearest the goal by Manhattan distance; if no cell is nearer than the start, the
        // route is empty.
        complete = goal >= 0 && parent[goal] != -1;
        int cell = complete ? goal : best;
        length = 0;
        // Last starts as a non-walk, so the first node traced, the goal end, is always kept. It
        // also means cellY[length - 1] is read only once a node exists.
        byte last = 2;
        while (parent[cell] != cell) {
            byte type = via[cell];
            // Of walks in a row on one line only the first traced, the far end, is kept. A walk
            // that follows a jump or drop is kept, which gives the take-off cell.
            if (type < 2 && last < 2 && cellY[length - 1] == cell / width) {
                /* a straight walk is one node: its far end */
                cell = parent[cell];
                continue;
            }
            last = type;
            cellX[length] = (short) (cell % width);
            cellY[length] = (short) (cell / width);
            stepTypes[length++] = type;
            cell = parent[cell];
        }
        stepTypes[length] = 0;
    }

    private void expand(int x, int y) {
        int from = x + y * width;
        boolean ladder = ladder(x, y);
        // Free cell with nothing under it: the actor falls, except profile 0 on a ladder. Only the
        // landing cell is queued, so a whole fall counts as one move.
        if (!blocked(x, y) && !blocked(x, y + 1)) {
            if (!ladder || profile != 0) {
                /* in the air: fall to the first cell with ground under it */
                int ly = y + 1;
                while (!blocked(x, ly + 1)) {
                    ly++;
                }
                visit(from, x, ly, 2);
                return;
            }
        }
        if (profile == 0) {
            // Up a ladder only when the cell above is free or is ladder too.
            if (ladder && (!blocked(x, y - 1) || ladder(x, y - 1))) {
                visit(from, x, y - 1, 7);
            }
            if (ladder(x, y + 1)) {
                visit(from, x, y + 1, 8);
            }
            // Profile 0 hanging on a ladder without ground under it gets ladder moves only.
            if (blocked(x, y) || !blocked(x, y + 1)) {
                return;
            }
        }
        for (int d = -1; d <= 1; d += 2) {
            // 0 for right and 1 for left, matching the pairs 0/1, 3/4 and 5/6.
            int left = d > 0 ? 0 : 1;
            int nx = x + d;
            if (!blocked(nx, y)) {
                visit(from, nx, y, left);
            }
            // Profile 1 never jumps, and no profile jumps with a blocked cell overhead.
            if (profile == 1 || blocked(x, y - 1)) {
                continue;
            }
            /* jumps: onto a ledge one cell higher, or over a gap one cell wide */
            if (blocked(nx, y - 1) || blocked(nx, y - 2)) {
                continue;
            }
            // A blocked neighbour is climbed onto, landing one row up. Otherwise a gap one cell
            // wide is jumped when the cell beyond is free, has ground under it and has headroom.
            if (blocked(nx, y)) {
                visit(from, nx, y - 1, 5 + left);
            } else if (!blocked(nx, y + 1) && !blocked(nx + d, y) && blocked(nx + d, y + 1)
                    && !blocked(nx + d, y - 1)) {
                visit(from, nx + d, y, 3 + left);
            }
        }
    }

    private void visit(int from, int x, int y, int type) {
        int cell = x + y * width;
        // The first visit of a cell wins, so the route has the fewest moves. Cells outside the map
        // are dropped before parent is read.
        if (x < 0 || x >= width || y < 0 || y >= height || parent[cell] != -1) {
            return;
        }
        parent[cell] = from;
        via[cell] = (byte) type;
        queue[tail++] = cell;
        int distance = Math.abs(goalX - x) + Math.abs(goalY - y);
        // Strict less-than: between cells equally near, the one reached first stays best.
        if (distance < bestDistance) {
            bestDistance = distance;
            best = cell;
        }
    }

    private static boolean blocked(int x, int y) {
        return GameScene.isBlocked(x, y, -1, -1);
    }

    private static boolean ladder(int x, int y) {
        return (GameScene.tileAt(x, y) & GameScene.ladderTileType) != 0;
    }

    /**
     * init must run again before any further search; until then findPath returns at once.
     */
    public void release() {
        parent = null;
        via = null;
        queue = null;
        cellX = null;
        cellY = null;
        stepTypes = null;
        length = 0;
        status = 0;
    }
}
