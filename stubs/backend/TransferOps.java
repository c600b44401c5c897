package backend;

/** Transfers between users, kept like invoices (see InvoiceOps.Deals); the sender pays on Accept. */
final class TransferOps {
    private TransferOps() {
    }

    static final InvoiceOps.Deals TRANSFERS = new InvoiceOps.Deals("Transfer", true);

    static void register() {
        TRANSFERS.register();
    }
}
